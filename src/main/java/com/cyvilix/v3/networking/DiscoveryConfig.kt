/*
 * Immutable value pairing a version and issue/expiry epoch seconds with a per-service definition
 * map.
 */
package com.cyvilix.v3.networking

internal data class DiscoveryConfig(
    val version: Long,
    val issuedAtEpochSec: Long,
    val expiresAtEpochSec: Long,
    val services: Map<ServiceId, ServiceDefinition>
)
