package com.cyvilix.v3.player

import android.app.Application
import android.content.pm.Signature
import android.graphics.SurfaceTexture
import android.view.Surface
import com.alravo.core.p2p.P2pConfig
import com.alravo.sdk.AlraVo
import com.alravo.standin.TrackerStandIn
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** A live channel's route plan through the engine's loopback, as the pilot policy decides it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class P2pRouteTest {
    /**
     * Started when the instance is built, before setUp, so its announce and signal URLs are ready
     * for AlraVo.init.
     */
    private val tracker = TrackerStandIn().start()
    private lateinit var origin: HttpServer
    private lateinit var liveUrl: String

    @Before
    fun setUp() {
        origin = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Any path ending in .m3u8 gets the playlist, and every other path gets 8 KiB of 0x47
        // bytes.
        origin.createContext("/") { exchange ->
            val body = if (exchange.requestURI.path.endsWith(".m3u8")) {
                "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:1\n#EXTINF:2.0,\nseg1.ts\n".toByteArray()
            } else ByteArray(8 * 1024) { 0x47 }
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        origin.start()
        // The 7 in the path matches the channel id that the pilot config allows.
        liveUrl = "http://127.0.0.1:${origin.address.port}/live/u/p/7.m3u8"
        val app = RuntimeEnvironment.getApplication()
        // The tracker request carries the app's signing certificate digest.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature(byteArrayOf(1, 2, 3, 4)))
        AlraVo.init(
            app, "token",
            P2pConfig.Builder().announce(tracker.announceUrl).signalConfig(tracker.signalUrl, null).build(),
        )
    }

    @After
    fun tearDown() {
        MediaRouteManager.clearP2pConfig()
        tracker.close()
        origin.stop(0)
    }

    /**
     * Valid for one minute from now and only for this platform, so it stays in force for the
     * length of a test.
     */
    private fun pilot(emergencyDisable: Boolean) = P2pPilotConfig(
        p2pEnabled = true,
        allowedLiveChannelIds = setOf("7"),
        emergencyDisable = emergencyDisable,
        configurationVersion = 1,
        updatedAtEpochMs = System.currentTimeMillis(),
        expiresAtEpochMs = System.currentTimeMillis() + 60_000,
        allowedPlatforms = setOf(MediaRouteManager.PLATFORM),
    )

    @Test
    fun allowedLiveChannelPlaysThroughTheEngineLoopbackWithDirectFallback() {
        // updateP2pConfig returns true when it takes the config.
        assertTrue(MediaRouteManager.updateP2pConfig(pilot(emergencyDisable = false)))
        val plan = SwarmCloudManager.routePlan(liveUrl, "live", "7")
        assertEquals(MediaRoute.P2P_LOCAL, plan.first().route)
        // The P2P candidate points at a loopback port, and its URL is the failure message.
        assertTrue(plan.first().url, plan.first().url.startsWith("http://127.0.0.1:"))
        // The last candidate falls back to the untouched origin URL.
        assertEquals(MediaRoute.DIRECT_EMERGENCY to liveUrl, plan.last().route to plan.last().url)
        // The playlist comes through the bridge from the engine, its segment at the engine's loopback.
        val manifest = OkHttpClient().newCall(Request.Builder().url(plan.first().url).build()).execute().use { it.body.string() }
        val segment = manifest.lines().first { it.endsWith("seg1.ts") }
        // The segment line is rewritten to a loopback URL that does not use the origin's port.
        assertTrue(manifest, segment.startsWith("http://127.0.0.1:") && !segment.contains(":${origin.address.port}/"))

        // The app's player plays the channel through the engine, which reports its statistics.
        val player = MPVPlayer(RuntimeEnvironment.getApplication())
        val surface = Surface(SurfaceTexture(0))
        try {
            player.attachSurface(surface)
            // The same lambda is passed as routePlanFactory so the player can build the plan
            // again.
            val routes = { SwarmCloudManager.routePlan(liveUrl, "live", "7") }
            player.loadRoutes(routes(), "7", liveLowLatency = true, routePlanFactory = routes)
            val deadline = System.currentTimeMillis() + 15_000
            // Waits up to 15 seconds for primed playback, a connected engine and some HTTP
            // download. The main looper is idled on each pass so that work posted to the main
            // thread runs.
            while (!(player.playbackPipelinePrimed && SwarmCloudManager.snapshot().let { it.connected && it.httpDownKb > 0 })) {
                assertTrue("timed out: ${SwarmCloudManager.snapshot()}", System.currentTimeMillis() < deadline)
                ShadowLooper.idleMainLooper()
                Thread.sleep(20)
            }
            // The player stayed on the P2P candidate instead of falling back.
            assertEquals(MediaRoute.P2P_LOCAL, player.activeLoad?.candidate?.route)
        } finally {
            // Disposed in finally, so a timeout still frees the player and the surface.
            player.dispose()
            surface.release()
        }
    }

    @Test
    fun emergencyDisabledConfigPlaysDirect() {
        MediaRouteManager.updateP2pConfig(pilot(emergencyDisable = true))
        val plan = SwarmCloudManager.routePlan(liveUrl, "live", "7")
        // The emergency flag leaves only the direct route, with the origin URL.
        assertEquals(listOf(MediaRoute.DIRECT_EMERGENCY to liveUrl), plan.map { it.route to it.url })
    }
}
