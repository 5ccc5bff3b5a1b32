/*
 * Describes one proxy endpoint: address, timeout, health path and weight.
 */
package com.cyvilix.v3.player

data class ProxyEndpointConfig(
    val enabled: Boolean = false,
    val baseUrl: String = "",
    val timeoutMs: Long = 12000L,
    val healthPath: String = "/health",
    val weight: Int = 100
)
