/*
 * Immutable record of one connection test's outcome; its latency may be null.
 */
package com.cyvilix.v3.ui.profile

internal data class ConnectionResult(
    val ok: Boolean,
    val latency: Long?,
    val downloadMbps: Double,
    val durationSeconds: Double,
    val network: String,
    val testedAt: String,
)
