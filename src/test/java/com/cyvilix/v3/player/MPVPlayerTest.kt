/*
 * Drives a real MPVPlayer against a loopback HTTP server that records every path it is asked for.
 * Every player and surface made through the helpers is tracked in a list. After each test the
 * players are disposed and the surfaces released, and then the server stops. Playback state
 * changes asynchronously, so each assertion polls through awaitTrue instead of reading the state
 * once. The tests cover parking a load while there is no surface, the error text shown when the
 * last route fails, and play, pause and seek. They also cover track, rate and volume choices,
 * checked through the player's flows and directly through MPVLib properties.
 */
package com.cyvilix.v3.player

import android.graphics.SurfaceTexture
import android.view.Surface
import com.cyvilix.v3.R
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MPVPlayerTest {
    private lateinit var server: HttpServer
    private lateinit var base: String
    /**
     * The server's handler thread writes to it and the test thread reads it, hence a copy-on-write
     * list.
     */
    private val requests = CopyOnWriteArrayList<String>()
    private val players = mutableListOf<MPVPlayer>()
    private val surfaces = mutableListOf<Surface>()

    @Before
    fun startServer() {
        // A small HLS origin: a 60 s VOD playlist with six segments, a master playlist naming two
        // audio tracks and a subtitle track over it; any other path is a 404.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            requests.add(path)
            val body = when {
                path == "/vod/index.m3u8" -> buildString {
                    append("#EXTM3U\n#EXT-X-TARGETDURATION:10\n")
                    // Six 10-second segments give the 60-second duration that the seek test
                    // divides.
                    repeat(6) { append("#EXTINF:10.0,\nseg$it.ts\n") }
                    append("#EXT-X-ENDLIST\n")
                }.toByteArray()
                path == "/master.m3u8" -> (
                    "#EXTM3U\n" +
                        "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"Main\",LANGUAGE=\"en\"\n" +
                        "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"Dub\",LANGUAGE=\"pt\"\n" +
                        "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"English\",LANGUAGE=\"en\",URI=\"subs.m3u8\"\n" +
                        "#EXT-X-STREAM-INF:BANDWIDTH=800000,AUDIO=\"aud\",SUBTITLES=\"subs\"\n" +
                        "vod/index.m3u8\n"
                    ).toByteArray()
                // Any path under /vod/seg gets the same fixed body, whatever the segment index.
                path.startsWith("/vod/seg") -> ByteArray(376) { 0x47 }
                else -> null
            }
            if (body == null) {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1)
            } else {
                // The length is known up front, so the body is sent with a fixed length.
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            exchange.close()
        }
        server.start()
        // Read after start, because the port is only known once the server is bound.
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stop() {
        // Players are disposed before their surfaces are released and before the server stops.
        players.forEach { it.dispose() }
        surfaces.forEach { it.release() }
        server.stop(0)
    }

    private fun newSurface(): Surface = Surface(SurfaceTexture(0)).also(surfaces::add)

    private fun newPlayer(withSurface: Boolean = true): MPVPlayer =
        MPVPlayer(RuntimeEnvironment.getApplication()).also {
            players.add(it)
            if (withSurface) it.attachSurface(newSurface())
        }

    /**
     * Checks every 20 ms for up to 10 seconds and fails with the description once the deadline
     * passes.
     */
    private fun awaitTrue(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    @Test
    fun loadWaitsForASurfaceAndResumesOnTheNextOne() {
        val player = newPlayer(withSurface = false)
        player.load("$base/vod/index.m3u8")
        // With no surface the load parks, and 300 ms later the server still has no request, so
        // nothing is fetched before a surface exists.
        awaitTrue("the load parked") { player.pendingLoad != null }
        Thread.sleep(300)
        assertTrue(requests.isEmpty())

        val first = newSurface()
        player.attachSurface(first)
        awaitTrue("playback once a surface is attached") { player.playbackPipelinePrimed }

        // Losing the surface parks the same load again; the next surface plays it from the start.
        player.detachSurface(first)
        // After detaching, the parked load keeps the original URL.
        awaitTrue("the load parked again") { !player.hasSurface && player.pendingLoad?.url == "$base/vod/index.m3u8" }
        player.attachSurface(newSurface())
        awaitTrue("playback on the new surface") { player.playbackPipelinePrimed && player.pendingLoad == null }
    }

    @Test
    fun lastRouteFailingShowsTheMpvErrorText() {
        val player = newPlayer()
        // The server answers this path with 404, and as the only candidate it is also the last
        // route.
        player.loadRoutes(
            listOf(RouteCandidate(MediaRoute.DIRECT_EMERGENCY, "$base/gone/index.m3u8", 5_000)),
            contentId = "42",
        )

        val notFound = RuntimeEnvironment.getApplication().getString(R.string.mpv_error_not_found)
        awaitTrue("the error text") { player.playbackFailureMessage.value == notFound }
        // The route session of the active load ends in FAILED.
        assertEquals(PlaybackRouteState.FAILED, player.activeLoad?.session?.state)
    }

    @Test
    fun playPauseAndSeekChangeThePlayerState() {
        val player = newPlayer()
        // play = false leaves the file paused once it is loaded.
        player.load("$base/vod/index.m3u8", play = false)
        awaitTrue("a paused, seekable file") { player.isSeekable.value && player.isPaused.value }

        player.play()
        awaitTrue("playing") { !player.isPaused.value }
        player.pause()
        awaitTrue("paused") { player.isPaused.value }

        player.seekToFraction(0.5f)
        // Half of the 60-second duration is 30 seconds.
        awaitTrue("seek to the middle") { player.position.value == 30.0 }
        player.jumpRelative(-10)
        // From 30 seconds, a relative jump of -10 lands at 20.
        awaitTrue("seek back 10 s") { player.position.value == 20.0 }
        player.seek(55.0)
        // An absolute seek to 55 seconds, inside the last segment.
        awaitTrue("absolute seek") { player.position.value == 55.0 }
    }

    @Test
    fun trackSubtitleRateAndVolumeReachMpv() {
        val player = newPlayer()
        player.load("$base/master.m3u8")
        // The master playlist names two audio tracks, and the player lists two subtitle entries
        // with English at index 1.
        awaitTrue("the track lists") { player.audioTracks.value.size == 2 && player.subtitleTracks.value.size == 2 }
        val english = player.subtitleTracks.value[1]
        // The title joins the track name and the language with an em dash.
        assertEquals("English — en", english.title)
        // Before any choice, the current subtitle id is -1.
        assertEquals(-1, player.currentSubtitleTrackId.value)

        player.selectSubtitleTrack(english.id)
        player.selectAudioTrack(player.audioTracks.value[1].id)
        player.setPlaybackRate(1.5)
        player.setVolume(40.0)
        awaitTrue("the subtitle choice") { player.currentSubtitleTrackId.value == english.id }
        // Only volume is waited on; speed is read right after without its own wait.
        awaitTrue("rate and volume") { MPVLib.getPropertyDouble(player.handle, "volume") == 40.0 }
        assertEquals(english.id.toLong(), MPVLib.getPropertyLong(player.handle, "sid"))
        // The second audio track maps to mpv aid 2.
        assertEquals(2L, MPVLib.getPropertyLong(player.handle, "aid"))
        assertEquals(1.5, MPVLib.getPropertyDouble(player.handle, "speed"))
    }
}
