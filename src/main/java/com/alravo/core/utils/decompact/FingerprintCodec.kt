/*
 * Converts a base64 digest into uppercase hex bytes joined by colons, the form CompactSdpCodec
 * writes into a=fingerprint lines.
 */
package com.alravo.core.utils.decompact

/**
 * Utility class to decode fingerprint encoded as BASE64.
 */
object FingerprintCodec {
    private const val BASE64_CHAR_SEQUENCE: String =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
    private const val BASE64_BITS_PER_CHAR = 6
    private const val HEX_BITS_PER_OUTPUT = 8
    private const val HEX_CHAR_ENCODE = "%02X"

    @JvmStatic
    fun base64ToColonHex(base64String: String): String {
        var base64Working = 0
        var workingBits = 0
        var hexOutput = ""
        for (element in base64String) {
            if (element == '=') {
                // End of sequence
                break
            }
            val base64Value: Int = BASE64_CHAR_SEQUENCE.indexOf(element)
            // Each character adds six bits, and whenever eight or more are pending, the top eight
            // become one byte. Older bits shift off the top of the Int, which does no harm because
            // only the low pending bits are read.
            base64Working = (base64Working shl BASE64_BITS_PER_CHAR) or base64Value
            workingBits += BASE64_BITS_PER_CHAR
            while (workingBits >= HEX_BITS_PER_OUTPUT) {
                workingBits -= HEX_BITS_PER_OUTPUT
                val hex: Int = base64Working shr workingBits and 0xff
                val hexString = String.format(HEX_CHAR_ENCODE, hex)
                hexOutput = StringBuilder(hexOutput).append(hexString).toString()
            }
        }
        val colonFormatted = StringBuilder()
        for (i in hexOutput.indices) {
            colonFormatted.append(hexOutput[i])
            // A colon follows every second hex digit except the last. For example, "AQI=" gives
            // bits 000000 010000 001000, which yield bytes 0x01 and 0x02 and so "01:02"; the two
            // leftover bits are dropped.
            if (i % 2 == 1 && i != hexOutput.length - 1) {
                colonFormatted.append(":")
            }
        }
        return colonFormatted.toString()
    }
}
