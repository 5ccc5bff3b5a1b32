package com.cyvilix.v3.networking

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import okio.ByteString.Companion.decodeBase64

/**
 * Verifies signed-configuration responses.
 *
 * The canonical signing input is:
 * ```
 * alg, kid, iat, exp, ver, nonce   (newline-joined metadata)   \n   <raw body bytes>
 * ```
 * and `X-IZ-Sig` = base64 of an ECDSA P-256 SHA-256 signature. Verification is STRICT and
 * FAIL-CLOSED: any unknown key, metadata/alg mismatch, skew violation, downgrade, replay or bad
 * signature turns into an [Invalid] result naming the reason — the caller must treat that as
 * "no signed config available", never as "accept unsigned".
 *
 * This class performs no network or disk I/O, and every decision is unit-testable against fixed
 * vectors via [signingInput].
 *
 * ### Public key pins
 * [PUBLIC_KEYS_B64] holds the pinned public keys. Only the SubjectPublicKeyInfo DER public key is
 * pinned here.
 *
 * ### Anti-rollback & replay
 * [verifyResolved] enforces two stateful gates the caller must supply: replay rejection via
 * [isReplay] and downgrade rejection via [minVersion]. A response is rejected as a downgrade only
 * when `ver < minVersion`; an equal version is accepted.
 */
object SignedConfigVerifier {

    /** Provisioned algorithm identifier; the only value accepted. */
    const val ALG = "ECDSA_P256_SHA256"

    /** JCA name: ECDSA over SHA-256. */
    private const val JCA_ALG = "SHA256withECDSA"

    /** Skew window applied to BOTH `iat` (future) and `exp` (expiry): 5 minutes. */
    const val SKEW_SECONDS: Long = 300

    /** Public-key pins, keyed by `kid`. Standard base64 of an X.509 SubjectPublicKeyInfo. */
    val PUBLIC_KEYS_B64: Map<String, String> = mapOf(
        "cfg-2026-08" to
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE1SRPgramsM0F8IkOJtnDketIkjjXMvXGNSb2" +
            "+RmomYQFQpJGB7AIQ0cn/ZuATj3HgSnowj6Z85AJvKk1YSZH9g==",
    )

    /**
     * Only keys that parsed successfully are cached, so an unknown or unparsable kid is looked up
     * again on every call and keeps returning null. Entries are never evicted or replaced.
     */
    private val keyCache = HashMap<String, PublicKey>()

    /** Resolves and caches the pinned [PublicKey] for [kid], or `null` if the `kid` is unknown. */
    private fun publicKey(kid: String): PublicKey? {
        keyCache[kid]?.let { return it }
        val b64 = PUBLIC_KEYS_B64[kid] ?: return null
        val der = b64.decodeBase64()?.toByteArray() ?: return null
        val key = runCatching {
            KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der))
        }.getOrNull() ?: return null
        keyCache[kid] = key
        return key
    }

    /** The six `X-IZ-Sig-*` metadata headers plus the signature itself. */
    data class Headers(
        val alg: String?,
        val kid: String?,
        val iat: String?,
        val exp: String?,
        val ver: String?,
        val nonce: String?,
        val value: String?,
    )

    /**
     * Invalid.reason is a fixed code such as "expired" or "replay", one per failing gate. Callers
     * treat every Invalid as "no signed config".
     */
    sealed interface Result {
        data class Valid(val iat: Long, val exp: Long, val ver: Long) : Result
        data class Invalid(val reason: String) : Result
    }

    /**
     * Full verification: require all metadata + the signature, resolve [Headers.kid], then delegate
     * to [verifyResolved].
     *
     * @param body the exact bytes received for the signed endpoint (verbatim).
     * @param nowSeconds the trusted wall-clock time in epoch seconds (injected for testability).
     * @param minVersion the persisted anti-rollback high-water mark; reject when `ver < minVersion`.
     * @param isReplay returns `true` if the nonce was already seen (caller-backed ledger).
     */
    fun verify(
        body: String,
        headers: Headers,
        nowSeconds: Long,
        minVersion: Long,
        isReplay: (String) -> Boolean = { false },
    ): Result {
        // All headers + signature are REQUIRED; anything missing is an invalid result, never
        // accepted.
        if (headers.alg.isNullOrBlank() || headers.kid.isNullOrBlank() || headers.iat.isNullOrBlank() ||
            headers.exp.isNullOrBlank() || headers.ver.isNullOrBlank() || headers.nonce.isNullOrBlank() ||
            headers.value.isNullOrBlank()
        ) {
            // This check runs before the key lookup, so a blank kid never reaches the pin map or
            // the key cache.
            return Result.Invalid("signature_missing")
        }

        // Unknown key -> invalid, and no key is selected from the response itself (kid is only a
        // lookup into an app-trusted key map).
        val key = publicKey(headers.kid) ?: return Result.Invalid("unknown_keyid")
        return verifyResolved(key, body, headers, nowSeconds, minVersion, isReplay)
    }

    /**
     * Verification core against a caller-supplied [key]. Strict and fail-closed.
     */
    fun verifyResolved(
        key: PublicKey,
        body: String,
        headers: Headers,
        nowSeconds: Long,
        minVersion: Long,
        isReplay: (String) -> Boolean = { false },
    ): Result {
        // Headers may be null; require the alg line + metadata explicitly, then lift to non-null
        // locals for the remaining checks.
        val alg = headers.alg
        // These are copied into locals so the null checks below smart-cast them to non-null for
        // the rest of the method.
        val kid = headers.kid
        val nonce = headers.nonce
        val sigB64 = headers.value
        // This method is public and can be called without verify, so it repeats the presence
        // checks itself.
        if (alg.isNullOrBlank() || kid.isNullOrBlank() || headers.iat.isNullOrBlank() ||
            headers.exp.isNullOrBlank() || headers.ver.isNullOrBlank() || nonce.isNullOrBlank() ||
            sigB64.isNullOrBlank()
        ) {
            return Result.Invalid("signature_missing")
        }

        // This is an exact, case-sensitive match on the single provisioned algorithm. Any other
        // value is rejected before any parsing or crypto.
        if (alg != ALG) return Result.Invalid("alg_mismatch")
        // The signing input is rebuilt from these parsed values, not from the raw header text, so
        // a non-canonical header string only verifies if the signer used the canonical form.
        val iat = headers.iat.toLongOrNull() ?: return Result.Invalid("bad_metadata")
        val exp = headers.exp.toLongOrNull() ?: return Result.Invalid("bad_metadata")
        val ver = headers.ver.toLongOrNull() ?: return Result.Invalid("bad_metadata")

        // Skew uses a 5-minute window on BOTH limits: expired if now > exp + skew, future if
        // iat > now + skew. Skew is checked BEFORE signature/version/replay.
        if (nowSeconds > exp + SKEW_SECONDS) return Result.Invalid("expired")
        // With now = 1000, iat 1300 is accepted and 1301 is "future". On the other limit, exp 700
        // is accepted and 699 is "expired". Both bounds are inclusive of the skew.
        if (iat > nowSeconds + SKEW_SECONDS) return Result.Invalid("future")

        // Anti-rollback: a version lower than the persisted high-water mark is a roll-back.
        // Checked BEFORE signature and replay.
        if (ver < minVersion) return Result.Invalid("downgrade")

        // Nonce replay gate (the nonce is never recorded here).
        if (isReplay(nonce)) return Result.Invalid("replay")

        // Base64 that won't decode is reported as "bad_metadata", not "bad_signature". By this
        // point skew, version and replay have already passed, so the signature is the last thing
        // checked.
        val sig = sigB64.decodeBase64()?.toByteArray() ?: return Result.Invalid("bad_metadata")
        val signingInput = signingInput(alg, kid, iat, exp, ver, nonce, body)

        // Any provider exception, such as a DER signature that won't parse or a key the provider
        // rejects, folds into false. It therefore surfaces as "bad_signature" instead of escaping
        // to the caller.
        val ok = runCatching {
            Signature.getInstance(JCA_ALG).apply {
                initVerify(key)
                update(signingInput)
            }.verify(sig)
        }.getOrDefault(false)
        if (!ok) return Result.Invalid("bad_signature")

        // The returned ver is the value a caller would persist as the next minVersion. Because an
        // equal version passes, repeated delivery of the same version is stopped only by the nonce
        // gate.
        return Result.Valid(iat, exp, ver)
    }

    /**
     * The canonical signing input, exposed as a pure function for fixed-vector tests:
     * ```
     * alg \n kid \n iat \n exp \n ver \n nonce \n <raw body bytes>
     * ```
     * Returned as the exact UTF-8 byte sequence that was signed. The signature is computed over
     * these bytes with SHA-256, and verification reconstructs the same bytes from the received body.
     */
    fun signingInput(
        alg: String,
        kid: String,
        iat: Long,
        exp: Long,
        ver: Long,
        nonce: String,
        body: String,
    ): ByteArray {
        // Numbers are re-rendered as plain decimal, so the signer must have used the same form.
        // For example, alg ECDSA_P256_SHA256, kid k1, iat 100, exp 400, ver 7, nonce n1 and body
        // {} give the bytes "ECDSA_P256_SHA256\nk1\n100\n400\n7\nn1\n{}". A header sent as "007"
        // is signed as "7".
        val metadata = listOf(
            alg,
            kid,
            iat.toString(),
            exp.toString(),
            ver.toString(),
            nonce,
        ).joinToString("\n")
        // metadata ++ "\n" ++ raw body.
        return "$metadata\n$body".toByteArray(Charsets.UTF_8)
    }
}
