/*
 * Expands a compact signalling string back into an SDP offer, SDP answer or lone ICE candidate and
 * returns it as a JsonObject. decodeCompactSdp reads the first character to choose the message
 * type. It then splits the rest on '~', expands each part's one-letter codes through SdpMappings,
 * and rebuilds full SDP lines, adding fixed header lines and setup and mid lines for each media
 * section. decodeCandidate serves both the lone-candidate form and a=candidate lines, and
 * FingerprintCodec turns base64 fingerprints into colon hex.
 */
package com.alravo.core.utils.decompact

import com.google.gson.JsonObject
import com.alravo.core.utils.GsonHelper
import com.alravo.core.utils.JsonFields

object CompactSdpCodec {
    @JvmField
    val mediaRegex = Regex(SdpMappings.mediaTokens.keys.joinToString(separator = "|"))

    @JvmStatic
    fun decodeCompactSdp(encoded: String?): JsonObject? {
        // Null or empty input yields null, while a decode whose JSON step fails yields an empty
        // JsonObject instead.
        if (encoded == null || encoded.isEmpty()) return null
        val json = mutableMapOf<String, Any?>()

        // A leading 'C' marks a lone candidate, which is always tied to the first media section:
        // index 0, mid "0".
        if (encoded[0] == 'C') {
            json["type"] = "candidate"
            json["candidate"] = mapOf(
                "candidate" to decodeCandidate(encoded),
                "sdpMLineIndex" to 0,
                "sdpMid" to "0"
            )
        } else {
            // Any first character other than 'C' or 'O' is decoded as an answer.
            val isOffer = encoded[0] == 'O'
            val encodedBody = encoded.substring(1)
            json["type"] = if (isOffer) "offer" else "answer"

            // Each non-empty '~'-separated part is one SDP line. Its first character is a
            // line-type code, and for a= lines the next character is an attribute-name code; codes
            // missing from the maps are kept literally.
            val parts = encodedBody.split("~")
                .filter { it.isNotEmpty() }
                .map { part ->
                    var line = part.substring(0, 1)
                    var value = part.substring(1)
                    line = SdpMappings.lineTypes[line] ?: line
                    if (line == "a=") {
                        val code = value.substring(0, 1)
                        val rest = value.substring(1)
                        value = (SdpMappings.attributeNames[code] ?: code) + rest
                    }
                    line + value
                }

            // This is the fixed session header. The o= line is inserted at index 1, right after
            // v=0, and the bundle line goes before the msid-semantic line, so these entries must
            // stay as they are.
            val lines = mutableListOf("v=0", "s=-", "t=0 0", "a=msid-semantic: WMS")
            var mLineIndex = 0

            for (part in parts) {
                when {
                    part.startsWith("o=") -> {
                        val o = part.substring(2).split(" ").toMutableList()
                        val newO = mutableListOf("-", o.removeFirst())
                        if (o.isEmpty()) {
                            newO.add("2 IN IP4 127.0.0.1")
                        } else {
                            newO.add(o.removeFirst())
                            if (o.isEmpty()) {
                                newO.add("IN IP4 127.0.0.1")
                            } else {
                                newO.add("IN")
                                newO.add(o.removeFirst())
                                newO.add(o.removeFirst())
                            }
                        }
                        lines.add(1, "o=${newO.joinToString(" ")}")
                    }

                    part.startsWith("m=") -> {
                        lines.add(mediaRegex.replace(part) { match ->
                            SdpMappings.mediaTokens[match.value] ?: match.value
                        })
                        // Each media section gets a setup role and a mid numbered from 0 in order
                        // of appearance; mLineIndex later also sizes the BUNDLE group.
                        lines.add("a=setup:${if (isOffer) "actpass" else "active"}")
                        lines.add("a=mid:${mLineIndex++}")
                    }

                    part.startsWith("a=candidate:") -> {
                        lines.add(decodeCandidate(part))
                    }

                    part.startsWith("a=fingerprint:") -> {
                        // Index 14 skips "a=fingerprint:". The first token is a hash-function code
                        // and the second is the base64 digest.
                        val f = part.substring(14).split(" ")
                        val type = SdpMappings.hashFunctions[f[0]] ?: f[0]
                        val hash = FingerprintCodec.base64ToColonHex(f[1])
                        lines.add("a=fingerprint:$type $hash")
                    }

                    part.startsWith("c=") -> {
                        // This expects an address-type code and an address code, each expanded if
                        // mapped; tokens after them are dropped.
                        val c = part.substring(2).split(" ")
                        val net = SdpMappings.addressTypes[c[0]] ?: c[0]
                        val addr = SdpMappings.connectionAddresses[c[1]] ?: c[1]
                        lines.add("c=IN $net $addr")
                    }

                    // These one-letter flag parts only arrive whole if lineTypes has no entry for
                    // them, since otherwise their first character would have been replaced.
                    part == "B" -> {
                        lines.add("a=sendrecv")
                    }

                    part == "I" -> {
                        lines.add("a=ice-options:trickle")
                    }

                    part == "Z" -> {
                        lines.add("a=ice-options:ice2,trickle")
                    }

                    else -> {
                        lines.add(part)
                    }
                }
            }

            // With two m= lines this gives "a=group:BUNDLE 0 1", matching the mids assigned above.
            val bundle = "a=group:BUNDLE ${(0 until mLineIndex).joinToString(" ")}"
            // A session-level line: it goes in the header, before the msid-semantic line and any
            // media section.
            lines.add(lines.indexOf("a=msid-semantic: WMS"), bundle)
            // Lines are CRLF-separated with no trailing CRLF.
            json["sdp"] = lines.joinToString("\r\n")
        }

        // The map goes through a JSON string and back to get a Gson JsonObject; a null at either
        // step gives an empty object.
        return JsonFields.toJsonString(json)?.let { GsonHelper.fromJson(it, JsonObject::class.java) }
            ?: JsonObject()
    }

    @JvmStatic
    fun decodeCandidate(line: String): String {
        // The compact form replaces "candidate:" with a leading 'C'. After restoring it, each
        // space-separated token is replaced only when it exactly matches a candidateTokens key.
        val input = if (line.startsWith("C")) "candidate:${line.substring(1)}" else line
        return input.split(" ").joinToString(" ") { part ->
            SdpMappings.candidateTokens[part] ?: part
        }
    }
}
