package com.cyvilix.v3.player

/**
 * Loopback calls the SDK offers under other names. The loopback's authorization is re-armed by
 * resolving the stream's loopback URL again, which hands out a fresh token.
 */
object SwarmCloudSdkCompat {
    fun refreshHlsLoopbackAuthorization(sourceUrl: String, canonicalId: String): String? =
        SwarmCloudManager.refreshLoopbackUrl(sourceUrl, canonicalId)
}
