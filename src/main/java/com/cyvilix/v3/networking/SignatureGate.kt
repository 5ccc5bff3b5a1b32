package com.cyvilix.v3.networking

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Signed-config acceptance gate: replay protection and per-endpoint
 * anti-rollback, kept separate from [SignedConfigVerifier].
 *
 * A signature whose nonce was accepted recently is rejected. The version floor
 * is stored per endpoint, so one endpoint's position never advances another's
 * acceptance floor.
 */
class SignatureGate(
    /** Store for the per-endpoint version floor. */
    private val store: SignatureStore = InMemorySignatureStore(),
    private val clockSeconds: () -> Long = { System.currentTimeMillis() / 1000 },
    /** Maximum number of recently accepted nonces remembered. */
    private val nonceCapacity: Int = 256,
    /**
     * Verification function, defaulting to [SignedConfigVerifier.verify].
     */
    private val verify: (
        body: String,
        headers: SignedConfigVerifier.Headers,
        nowSeconds: Long,
        minVer: Long,
        isReplay: (String) -> Boolean,
    ) -> SignedConfigVerifier.Result = { body, headers, now, minVer, isReplay ->
        SignedConfigVerifier.verify(body, headers, now, minVer, isReplay)
    },
) {
    // The deque holds insertion order for eviction, and the set gives fast lookup; both are
    // unsynchronized.
    private val recentNonces = ArrayDeque<String>()
    private val nonceSet = HashSet<String>()
    private val acceptLock = Mutex()

    /** Whether [nonce] belongs to a recently accepted signature. */
    internal fun seen(nonce: String): Boolean = nonce in nonceSet

    private fun remember(nonce: String) {
        if (nonceSet.add(nonce)) {
            recentNonces.addLast(nonce)
            // Eviction runs oldest-first; after that a nonce is no longer reported as seen and its
            // replay passes this check.
            while (recentNonces.size > nonceCapacity) nonceSet.remove(recentNonces.removeFirst())
        }
    }

    /**
     * Verify a fetched, signed body for [endpoint] against the persisted floor
     * and the recent-nonce set; on Valid, remember the nonce and advance the
     * floor when the version is higher, then report acceptance.
     */
    suspend fun accept(endpoint: String, body: String, headers: SignedConfigVerifier.Headers): Boolean = acceptLock.withLock {
        // The floor is read before verification and written after it; accepts run one at a time,
        // so no other accept moves it in between.
        val floor = store.minVersion(endpoint)
        when (val result = verify(body, headers, clockSeconds(), floor, ::seen)) {
            is SignedConfigVerifier.Result.Invalid -> false
            is SignedConfigVerifier.Result.Valid -> {
                headers.nonce?.let { remember(it) } // later reuse is rejected via isReplay
                // Adopt strictly greater only; equal never rewrites.
                if (result.ver > floor) store.setMinVersion(endpoint, result.ver)
                true
            }
        }
    }
}
