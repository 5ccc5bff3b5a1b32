/*
 * Checks playlist rewriting, segment id rules, compact SDP expansion, version equality and the
 * bounded id set by calling each API directly with fixed input and asserting on its output. The
 * shared playlist holds one absolute http URL with a port and a query, and one absolute https URL
 * with neither, so both forms of the rewrite are covered. No test changes shared state, so the
 * tests can run in any order.
 */
package com.alravo.core

import com.alravo.core.abs.m3u8.M3u8Rewriter
import com.alravo.core.p2p.P2pConfig
import com.alravo.core.segment.DashSegment
import com.alravo.core.segment.StrictHlsSegmentIdGenerator
import com.alravo.core.utils.LimitedLinkedHashSet
import com.alravo.core.utils.decompact.CompactSdpCodec
import com.alravo.core.utils.semver.VersionParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaylistAndIdRulesTest {
    private val playlist = """
        #EXTM3U
        #EXT-X-TARGETDURATION:6
        #EXT-X-START:TIME-OFFSET=1.0
        #EXT-X-MEDIA-SEQUENCE:7
        #EXTINF:6.0,
        http://cdn.example:8080/live/a/7.ts?token=x
        #EXTINF:6.0,
        https://cdn.example/live/a/8.ts
    """.trimIndent()

    @Test
    fun absoluteSegmentsBecomeProxyPathsCarryingTheirOrigin() {
        // With a null offset the start tag stays; each absolute URI becomes its path and query,
        // and its scheme, host and port move, URL-encoded, into a _ProxyOrigin_ parameter.
        val lines = String(M3u8Rewriter.rewritePlaylist(playlist.toByteArray(), null)).lines()
        // The existing query keeps its place, so the origin parameter is joined with & here, and
        // with ? on the next line, where the URI had no query.
        assertTrue(lines.contains("/live/a/7.ts?token=x&_ProxyOrigin_=http%3A%2F%2Fcdn.example%3A8080"))
        assertTrue(lines.contains("/live/a/8.ts?_ProxyOrigin_=https%3A%2F%2Fcdn.example"))
        // Without an offset the start tag is kept as it was.
        assertTrue(lines.contains("#EXT-X-START:TIME-OFFSET=1.0"))
    }

    @Test
    fun offsetReplacesTheStartTagAndRelativePlaylistsPassUntouched() {
        val lines = String(M3u8Rewriter.rewritePlaylist(playlist.toByteArray(), 12.5)).lines()
        assertEquals(listOf("#EXT-X-START:TIME-OFFSET=12.5"), lines.filter { it.startsWith("#EXT-X-START") })
        // The new start tag goes directly after the media sequence line, not where the old tag
        // stood.
        assertEquals(lines.indexOf("#EXT-X-MEDIA-SEQUENCE:7") + 1, lines.indexOf("#EXT-X-START:TIME-OFFSET=12.5"))

        val relative = "#EXTM3U\n#EXTINF:6.0,\nseg/7.ts\n".toByteArray()
        // With no absolute URI to rewrite, the very same array comes back rather than a copy.
        assertSame(relative, M3u8Rewriter.rewritePlaylist(relative, null))
    }

    @Test
    fun segmentIdsIgnoreSchemeAndQueryButKeepTheRange() {
        val hls = StrictHlsSegmentIdGenerator()
        // The id is host plus path: the scheme and the query are dropped, so the different token
        // and the http/https switch on the next line give the same id, and a byte range is
        // appended after a |.
        val id = hls.onSegmentId("ch", 7, "https://cdn.example/live/a/7.ts?token=x", null)
        assertEquals("cdn.example/live/a/7.ts", id)
        assertEquals(id, hls.onSegmentId("ch", 7, "http://cdn.example/live/a/7.ts?token=y", null))
        assertEquals("cdn.example/a.ts|0-99", hls.onSegmentId("ch", 1, "http://cdn.example/a.ts", "0-99"))

        val config = P2pConfig.Builder().build()
        val dash = DashSegment(0, "https://cdn.example/v/seg.m4s?sig=1", "100-199", config)
        assertEquals("cdn.example/v/seg.m4s|100-199", dash.segId)
        // A DASH segment built this way has no sequence number and reports -1.
        assertEquals(-1L, dash.sn)
    }

    @Test
    fun compactSdpExpandsToAFullDescription() {
        val offer = CompactSdpCodec.decodeCompactSdp("O~o123~mAPP 9 UDS WDC~c4 0~auabcd~apsecret~af2 AQI=~as5000")!!
        assertEquals("offer", offer.get("type").asString)
        val sdp = offer.get("sdp").asString.split("\r\n")
        assertEquals("v=0", sdp[0])
        assertEquals("o=- 123 2 IN IP4 127.0.0.1", sdp[1])
        assertTrue(sdp.contains("m=application 9 UDP/DTLS/SCTP webrtc-datachannel"))
        assertTrue(sdp.contains("a=setup:actpass"))
        assertTrue(sdp.contains("a=mid:0"))
        assertTrue(sdp.contains("c=IN IP4 0.0.0.0"))
        assertTrue(sdp.contains("a=ice-ufrag:abcd"))
        assertTrue(sdp.contains("a=fingerprint:sha-256 01:02"))
        // BUNDLE is a session line: it comes before the first media section.
        assertTrue(sdp.indexOf("a=group:BUNDLE 0") in 1 until sdp.indexOfFirst { it.startsWith("m=") })

        // The expanded candidate gets sdpMid 0, the same mid the offer's media section declares.
        val candidate = CompactSdpCodec.decodeCompactSdp("C1 1 T 2122260223 127.0.0.1 5000 y H tt pa")!!
        assertEquals("candidate", candidate.get("type").asString)
        val inner = candidate.getAsJsonObject("candidate")
        assertEquals("candidate:1 1 tcp 2122260223 127.0.0.1 5000 typ host tcptype passive", inner.get("candidate").asString)
        assertEquals("0", inner.get("sdpMid").asString)
    }

    @Test
    fun equalVersionsAreOneKeyAndARepeatedIdEvictsNothing() {
        // Build metadata and a leading zero do not make a different key: both parse to equal
        // values that hash alike, so the set holds one.
        assertEquals(1, setOf(VersionParser.parse("1.2.3+build.7"), VersionParser.parse("01.2.3")).size)

        val ids = LimitedLinkedHashSet<String>(2)
        // Adding b a second time is not a new entry, so the capacity of 2 is never passed and a
        // stays.
        ids.addAll(listOf("a", "b", "b"))
        assertEquals(setOf("a", "b"), ids)
    }
}
