/*
 * Value type bundling a service id with its base URL, host id, cache-hit flag and TTL seconds.
 */
package com.cyvilix.v3.networking

data class DiscoveryResult(
    val service: ServiceId,
    val baseUrl: String,
    val hostId: String,
    val cacheHit: Boolean,
    val ttlSeconds: Long
)
