package com.cyvilix.v3.networking

/** The signed discovery policy of one service: its hosts and the rules a host must meet. */
internal data class ServiceDefinition(
    val enabled: Boolean,
    val hosts: List<ServiceHost>,
    val httpsOnly: Boolean,
    val allowedPorts: Set<Int>,
    val ttlSeconds: Long,
)
