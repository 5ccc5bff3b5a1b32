/*
 * Offers a SHA-256 digest as single-line Base64, and a repeating-key XOR of a message's character
 * codes, also returned as Base64.
 */
package com.alravo.core.utils

import android.util.Base64

import java.security.MessageDigest
import kotlin.experimental.xor

internal object CryptoUtils {
    /**
     * Any exception is printed and turned into a null result instead of being thrown.
     */
    fun sha256Base64(data: ByteArray): String? = try {
        Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(data), Base64.NO_WRAP)
    } catch (e: Exception) {
        println(e.stackTraceToString())
        null
    }

    fun xorEncode(message: String, key: String = ""): String {
        val keyBytes = key.toByteArray()
        val keyLength = keyBytes.size
        val messageBytes = ByteArray(message.length)

        // Each character code keeps only its low 8 bits; with key "ab", index 3 mixes in
        // keyBytes[1].
        for (i in message.indices) {
            // With no key there is nothing to mix in (and no index to take modulo of).
            messageBytes[i] = if (keyLength == 0) message[i].code.toByte() else (message[i].code.toByte() xor keyBytes[i % keyLength])
        }

        return Base64.encodeToString(messageBytes, Base64.NO_WRAP)
    }
}
