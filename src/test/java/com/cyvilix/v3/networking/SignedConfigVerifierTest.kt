/*
 * Exercises SignedConfigVerifier with a fresh P-256 key pair. signed() builds the headers by
 * signing signingInput over the algorithm, key id, times, version, nonce and body. verify() checks
 * them through verifyResolved with the matching public key. Each case changes one field so that a
 * single check trips, and then asserts its reason string.
 */
package com.cyvilix.v3.networking

import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignedConfigVerifierTest {
    /**
     * A new pair for each test instance, so it is never the key that the plain verify() call
     * accepts, as the unknown_keyid case shows.
     */
    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val now = 1_000_000L

    /**
     * By default the token is issued now, expires 60 seconds later and has version 5. The header
     * value is the Base64 form of the SHA256withECDSA signature.
     */
    private fun signed(body: String, ver: Long = 5, iat: Long = now, exp: Long = now + 60, nonce: String = "n1") =
        SignedConfigVerifier.Headers(
            alg = SignedConfigVerifier.ALG, kid = "test", iat = "$iat", exp = "$exp", ver = "$ver", nonce = nonce,
            value = Base64.getEncoder().encodeToString(
                Signature.getInstance("SHA256withECDSA").apply {
                    initSign(keys.private)
                    update(SignedConfigVerifier.signingInput(SignedConfigVerifier.ALG, "test", iat, exp, ver, nonce, body))
                }.sign(),
            ),
        )

    /**
     * The trailing lambda answers the verifier's replay question with the fixed flag.
     */
    private fun verify(body: String, headers: SignedConfigVerifier.Headers, minVersion: Long = 0, replay: Boolean = false) =
        SignedConfigVerifier.verifyResolved(keys.public, body, headers, now, minVersion) { replay }

    @Test
    fun acceptsOnlyTheExactSignedBody() {
        val headers = signed("{\"a\":1}")
        // On success the result echoes the signed issue time, expiry and version.
        assertEquals(SignedConfigVerifier.Result.Valid(now, now + 60, 5), verify("{\"a\":1}", headers))
        // One changed byte in the body makes the same headers fail the signature check.
        assertEquals(SignedConfigVerifier.Result.Invalid("bad_signature"), verify("{\"a\":2}", headers))
    }

    @Test
    fun refusesStaleDowngradedReplayedAndUnpinnedResponses() {
        // An expiry 301 seconds in the past and an issue time 301 seconds ahead of now are both
        // refused.
        assertEquals("expired", (verify("{}", signed("{}", exp = now - 301)) as SignedConfigVerifier.Result.Invalid).reason)
        assertEquals("future", (verify("{}", signed("{}", iat = now + 301)) as SignedConfigVerifier.Result.Invalid).reason)
        // A version of 4 against a minimum of 5 is reported as a downgrade.
        assertEquals("downgrade", (verify("{}", signed("{}", ver = 4), minVersion = 5) as SignedConfigVerifier.Result.Invalid).reason)
        assertEquals("replay", (verify("{}", signed("{}"), replay = true) as SignedConfigVerifier.Result.Invalid).reason)
        // A response signed by any key but the pinned one is refused by the full check.
        assertEquals(
            SignedConfigVerifier.Result.Invalid("unknown_keyid"),
            SignedConfigVerifier.verify("{}", signed("{}"), now, 0),
        )
    }
}
