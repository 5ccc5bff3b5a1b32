package com.cyvilix.v3.security

import android.content.Context
import java.io.File
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts account credentials with AES-GCM before they are stored. The key is made on the
 * device the first time it is needed and kept in a file in the app's private files dir.
 * Encrypted values carry [PREFIX]; anything else is taken as legacy plaintext.
 */
class AccountCredentialCipher(context: Context) {
    private val keyFile = File(context.filesDir, KEY_FILE)
    private val random = SecureRandom()

    /**
     * Lazy, so the key file is created or read only when a value is actually encrypted or
     * decrypted.
     */
    private val key: SecretKeySpec by lazy {
        if (!keyFile.exists()) {
            // 32 random bytes make an AES-256 key. Losing or replacing the file leaves every
            // stored encrypted value unreadable.
            val bytes = ByteArray(32).also(random::nextBytes)
            keyFile.parentFile?.mkdirs()
            keyFile.writeBytes(bytes)
        }
        SecretKeySpec(keyFile.readBytes(), "AES")
    }

    fun isEncrypted(value: String): Boolean = value.startsWith(PREFIX)

    /** Already-encrypted input is returned unchanged, so re-encrypting a row is harmless. */
    fun encrypt(value: String): String {
        if (isEncrypted(value)) return value
        // A fresh IV is drawn for every value, because GCM must never reuse an IV with the same
        // key.
        val iv = ByteArray(IV_BYTES).also(random::nextBytes)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
        val sealed = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        // The layout after the prefix is Base64 of the 12-byte IV followed by the ciphertext, with
        // the 16-byte tag at its end.
        return PREFIX + Base64.getEncoder().encodeToString(iv + sealed)
    }

    /** Plaintext from older rows passes through; a damaged or foreign value throws. */
    fun decrypt(value: String): String {
        if (!isEncrypted(value)) return value
        // Malformed Base64 throws IllegalArgumentException here.
        val bytes = Base64.getDecoder().decode(value.substring(PREFIX.length))
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, bytes, 0, IV_BYTES))
        // doFinal checks the tag and throws if the data or the key does not match.
        return String(cipher.doFinal(bytes, IV_BYTES, bytes.size - IV_BYTES), Charsets.UTF_8)
    }

    private companion object {
        const val PREFIX = "enc1:"
        const val KEY_FILE = "account_credential.key"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_BYTES = 12
        const val TAG_BITS = 128
    }
}
