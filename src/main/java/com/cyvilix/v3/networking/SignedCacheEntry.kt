package com.cyvilix.v3.networking

/**
 * One signed-config cache record: everything needed both to serve the body and to decide whether a
 * revalidation is required.
 *
 * @param body        the exact raw bytes that were signed (byte-for-byte; re-serialization would
 *                    invalidate the signature).
 * @param expSeconds  signed `exp` — after it the [body] must not be served without revalidation.
 * @param ver         signed version — the anti-rollback high-water mark if we accept [body].
 */
data class SignedCacheEntry(
    val body: String,
    val expSeconds: Long,
    val ver: Long,
) {
    /** True while the entry may be served without revalidating against the network. */
    fun isFresh(nowSeconds: Long): Boolean = nowSeconds <= expSeconds
}
