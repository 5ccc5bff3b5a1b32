package com.cyvilix.v3.networking

/** Suspending persistence seam for the per-endpoint anti-rollback version floor. */
interface SignatureStore {
    /** Current persisted floor for [endpoint]. */
    suspend fun minVersion(endpoint: String): Long
    /**
     * Replaces the floor for this endpoint; SignatureGate only calls it with a strictly higher
     * value.
     */
    suspend fun setMinVersion(endpoint: String, value: Long)
}
