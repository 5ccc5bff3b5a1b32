package com.cyvilix.v3.player

/**
 * The HLS loopback's authorization. It is re-armed by resolving the stream's loopback URL again,
 * which hands out a fresh token.
 */
object HlsLoopbackAuthorization {
    /**
     * Returns the re-resolved loopback URL with its fresh token, or null if none was resolved.
     */
    fun refresh(sourceUrl: String, canonicalId: String): String? =
        SwarmCloudManager.refreshLoopbackUrl(sourceUrl, canonicalId)
}
