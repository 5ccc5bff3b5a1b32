/*
 * Rewrites an HLS playlist so that lines starting with http become host-relative paths whose query
 * carries their URL-encoded origin. When a time offset is given, it drops existing start tags and
 * adds one after the media-sequence tag. Lines are read through the trimmed reader and rebuilt
 * into a new buffer, but the input may come back untouched.
 */
package com.alravo.core.abs.m3u8

import com.alravo.core.utils.TrimmedLineReader

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.InputStreamReader
import java.net.URL
import java.net.URLEncoder
import java.util.ArrayDeque
import java.util.Locale

abstract class M3u8Rewriter {
  companion object {
    // rewrite absolute segment urls to proxy paths carrying their origin, optionally injecting a start time offset
    fun rewritePlaylist(m3u8: ByteArray, timeOffset: Double?): ByteArray {
      val reader = TrimmedLineReader(ArrayDeque(), BufferedReader(InputStreamReader(ByteArrayInputStream(m3u8))))

      // Set at the first rewritten URL; until then a plain entry with no offset ends the pass
      // early.
      var injected = false
      val sb = StringBuilder()
      while (reader.hasNextLine()) {
        var line = reader.nextLineNotNull()

        when {

          line.startsWith("#") -> {
            if (null != timeOffset) {
              // The continue skips the append, so the old start tag is dropped for the injected
              // one.
              if (line.startsWith("#EXT-X-START")) continue // remove #EXT-X-START
              else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE")) {
                line += "\n#EXT-X-START:TIME-OFFSET=$timeOffset" // inject time-offset
              }
            }
          }

          line.startsWith("http") -> {
            line = line.trim { it <= ' ' }
            val url = URL(line)
            val protocol = url.protocol
            val host = url.host
            val port = url.port
            var origin = "$protocol://$host"
            // URL.port is -1 when none is written, so the origin keeps only an explicit port.
            if (port >= 0) {
              origin = String.format("%s:%d", origin, port)
            }
            val encoded = URLEncoder.encode(URL(origin).toString(), "UTF-8")
            val path = url.path
            val randomBusterQueryStr = url.query
            line = if (randomBusterQueryStr != null) {
              String.format(
                Locale.ENGLISH,
                "%s?%s&_ProxyOrigin_=%s",
                path, randomBusterQueryStr, encoded
              )
            } else {
              String.format(
                Locale.ENGLISH,
                "%s?_ProxyOrigin_=%s",
                path, encoded
              )
            }
            injected = true
          }

          !injected -> {
            if (null == timeOffset){
              // A relative entry such as seg1.ts before any absolute URL, with no offset, returns
              // the original bytes.
              return m3u8
            }
          }

        }
        sb.appendLine(line)
      }
      return sb.toString().toByteArray()
    }
  }
}
