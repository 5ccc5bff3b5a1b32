/*
 * Hashes a string's default-charset bytes with MD5 and returns lowercase hex, two digits per byte,
 * turning a missing algorithm into IllegalStateException.
 */
package com.alravo.core.download

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

internal object Md5Hex {
  fun md5(string: String): String {
    return try {
      val messageDigest = MessageDigest.getInstance("MD5")
      toHex(messageDigest.digest(string.toByteArray()))
    } catch (e: NoSuchAlgorithmException) {
      throw IllegalStateException(e)
    }
  }

  fun toHex(bytes: ByteArray): String {
    val stringBuffer = StringBuffer()
    for (b in bytes) {
      // A negative byte prints as its unsigned value, so -1 becomes ff.
      stringBuffer.append(String.format("%02x", b))
    }
    return stringBuffer.toString()
  }
}
