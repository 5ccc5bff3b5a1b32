/*
 * Runs the player routes end to end under Robolectric with mpv cores reached through MPVLib. Media
 * comes from a local Xtream panel server, a config API server started once for the class, and, in
 * one test, a small HLS origin. open stores the playlist and syncs its content, runs an optional
 * setup, opens a route, and returns the PlayerViewModel kept under the given key in that
 * back-stack entry. Media threads run in real time while the Compose clock only moves when told
 * to, so await both sleeps and advances the screen until a condition holds. @After stops the
 * servers and clears the route config that one test sets.
 */
package com.cyvilix.v3.ui.player

import android.content.pm.ActivityInfo
import androidx.activity.compose.ActivityComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.scene.ComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import com.cyvilix.v3.PHONE
import com.cyvilix.v3.TV
import com.cyvilix.v3.data.local.EpisodeEntity
import com.cyvilix.v3.data.local.SeasonEntity
import com.cyvilix.v3.data.local.VodStreamEntity
import com.cyvilix.v3.data.local.WatchHistoryEntity
import com.cyvilix.v3.model.Playlist
import com.cyvilix.v3.model.PlaylistKind
import com.cyvilix.v3.networking.ParsedM3UChannel
import com.cyvilix.v3.networking.ServiceDiscoveryManager
import com.cyvilix.v3.player.MPVLib
import com.cyvilix.v3.player.MediaRoute
import com.cyvilix.v3.player.MediaRouteConfig
import com.cyvilix.v3.player.MediaRouteManager
import com.cyvilix.v3.player.ProxyEndpointConfig
import com.cyvilix.v3.ui.Routes
import com.cyvilix.v3.AppUnderTest
import com.sun.net.httpserver.HttpServer
import configapi.ConfigApiServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import xtream.XtreamPanelServer

/** The player routes from the start, with the Xtream stand-in (or a small HLS origin) serving media. */
@OptIn(InternalComposeUiApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class PlayerScreenTest {
    private val panel = XtreamPanelServer.start(0, File(XtreamPanelServer.SAMPLE_CATALOG))
    private val playlist = Playlist("p1", "Casa", PlaylistKind.XTREAM, panel.address, "demo", "demo")
    /**
     * Only the M3U test starts an origin; otherwise this stays null, hence the null-safe stop.
     */
    private var origin: HttpServer? = null
    private lateinit var ui: AppUnderTest
    /**
     * The route shown before the player opened, compared with the route after back.
     */
    private var home: String? = null

    @After
    fun stop() {
        panel.stop()
        origin?.stop(0)
        // The route config lives in the MediaRouteManager object, so it is reset after each test;
        // otherwise one test's failing proxy would reach the next test.
        MediaRouteManager.setRouteConfig(null)
    }

    private fun open(route: String, key: String, setup: suspend () -> Unit = {}): PlayerViewModel {
        ui = AppUnderTest()
        // Read before the route is opened, while the start destination is still current.
        home = ui.nav.currentDestination?.route
        runBlocking {
            ui.app.playlistRepository.add(playlist)
            // Content is synced before setup runs, so rows written by setup land on top of the
            // synced catalogue, and everything is done before the player opens.
            ui.app.playlistContentStore.syncFromNetworkReplacingLocal(playlist) {}
            setup()
        }
        ui.open(route)
        // Keys have the form player/<type>/<playlist>/<id>, e.g. player/MOVIE/p1/201; a key that
        // is not in the store makes this cast fail.
        return ui.nav.currentBackStackEntry!!.viewModelStore[key] as PlayerViewModel
    }

    // Real time passes for the media threads while the screen's clock moves on.
    private fun await(what: String, done: () -> Boolean) {
        // Allows 15 s of wall time; each turn sleeps 10 ms and then moves the screen clock 16 ms.
        val deadline = System.currentTimeMillis() + 15_000
        while (!done()) {
            assertTrue("waited for $what; on screen: ${ui.screen.texts()}", System.currentTimeMillis() < deadline)
            Thread.sleep(10)
            ui.screen.advance(16)
        }
    }

    private fun waitText(text: String) = await("\"$text\"") { ui.screen.has(text) }

    /**
     * Reads the private scene field of the activity's ActivityComposeScene through reflection, so
     * raw press, move and release events can be sent to it.
     */
    private fun scene() = ActivityComposeScene::class.java.getDeclaredField("scene")
        .apply { isAccessible = true }.get(ui.activity.composeScene) as ComposeScene

    /**
     * Turns fractions of the scene size into a point, e.g. (0.5, 0.3) is the horizontal middle,
     * 30% down from the top.
     */
    private fun at(x: Float, y: Float) = Offset(ui.activity.composeScene!!.width * x, ui.activity.composeScene!!.height * y)

    /**
     * A tap on the video brings the controls back once they have hidden. They are first given the
     * time to hide and fade out (a tap while they fade would toggle them off).
     */
    private fun showControls() {
        ui.screen.advance(5_000)
        // The controls count as shown when a play or pause button is present; in that case no tap
        // is sent.
        if (!ui.screen.hasDescription(PAUSE_LABEL) && !ui.screen.hasDescription(PLAY_LABEL)) ui.activity.composeScene!!.tap(at(0.5f, 0.3f))
        ui.screen.advance(400)
    }

    /**
     * The 10 most recent history entries of p1, read once.
     */
    private fun history() = runBlocking { ui.app.database.watchHistoryDao().observeRecent("p1", 10).first() }

    @Test
    fun theStartRefusesTheUnsignedConfigALiveChannelFailsOverToDirectWritesHistoryAndBackRestoresTheWindow() {
        val vm = open(Routes.playerLive("p1", 101), "player/LIVE/p1/101") {
            // Runs in setup, before the route opens, and waits until the app logs that the P2P
            // config signature was rejected.
            await("the config refused") {
                ShadowLog.getLogsForTag("P2pPilotConfig").any { it.msg.endsWith("p2p_config_signature_invalid") }
            }
            // A primary proxy that refuses connections comes first in the route plan.
            MediaRouteManager.setRouteConfig(MediaRouteConfig(proxyPrimary = ProxyEndpointConfig(true, "https://127.0.0.2:1")))
        }
        waitText("Canal Notícias 24h")
        // The app enrolled and fetched the config, but never acknowledged the refused config.
        assertTrue(config.requests.containsAll(listOf("/api/client/devices/enroll", "/api/client/p2p-config")))
        assertFalse("/api/client/p2p-config/ack" in config.requests)
        await("playback") { vm.player.playbackPipelinePrimed }
        // The failing proxy is tried first; playback then falls back to the direct route.
        assertEquals(
            listOf(MediaRoute.PROXY_PRIMARY to "failed", MediaRoute.DIRECT_EMERGENCY to "playing"),
            vm.player.activeLoad!!.session!!.attempts.map { it.route to it.result },
        )
        // mpv plays the panel's live URL, built from the demo/demo login and channel 101.
        assertEquals("${panel.address}/live/demo/demo/101.m3u8", MPVLib.getPropertyString(vm.player.handle, "path"))
        // The player asks for landscape while it is shown; back returns the window to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, ui.activity.requestedOrientation)
        await("the history entry") { history().any { it.type == "live" && it.streamId == "101" && it.title == "Canal Notícias 24h" } }

        ui.activity.onBackPressed()
        await("the screen before the player") { ui.nav.currentDestination?.route == home }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ui.activity.requestedOrientation)
        // The player's release can finish after the navigation does, hence the wait.
        await("mpv released") { vm.player.isDisposed.get() }
    }

    // What each mpv core alive now has loaded, by handle.
    private fun mpvPaths(): Map<Long, String?> =
        (MPVLib::class.java.getDeclaredField("cores").apply { isAccessible = true }.get(null) as Map<*, *>)
            .keys.associate { it as Long to runCatching { MPVLib.getPropertyString(it, "path") }.getOrNull() }

    @Test
    @Config(qualifiers = TV)
    fun zappingInTheLiveTabSwitchesThePreviewToTheTappedChannel() {
        val app = RuntimeEnvironment.getApplication() as com.cyvilix.v3.CyviLixApp
        runBlocking {
            app.playlistRepository.add(playlist)
            app.playlistContentStore.syncFromNetworkReplacingLocal(playlist) {}
        }
        app.lastPlaylistStore.write("p1")
        // Cores that exist before the app starts are left out, so the preview found below is a new
        // core playing channel 101.
        val before = mpvPaths().keys
        ui = AppUnderTest()
        ui.tap("TV ao vivo")
        var preview = 0L
        await("the preview playing the first channel") {
            // 0 means no such core has been found yet.
            preview = mpvPaths().filterKeys { it !in before }.entries.firstOrNull { it.value?.endsWith("/live/demo/demo/101.m3u8") == true }?.key ?: 0L
            preview != 0L
        }
        ui.tap("Mundo News")
        // The same core, found by its handle, must switch to channel 102.
        await("the preview switched") { mpvPaths()[preview] == "${panel.address}/live/demo/demo/102.m3u8" }
        // A tap on the selected channel fills the body with its preview; back returns to the list.
        ui.tap("Mundo News")
        assertFalse(ui.screen.has("2 canais"))
        ui.activity.onBackPressed()
        waitText("2 canais")
    }

    @Test
    fun movieControlsPlayPauseSeekRateAndVolume() {
        val vm = open(Routes.playerMovie("p1", 201), "player/MOVIE/p1/201")
        val player = vm.player
        // The panel's film 201 must report a duration of 12 s and be seekable before the controls
        // are used.
        await("a seekable film") { player.isSeekable.value && player.duration.value == 12.0 }
        showControls()
        ui.tap(PAUSE_LABEL)
        await("paused") { player.isPaused.value }
        val slider = ui.screen.nodes().first { SemanticsActions.SetProgress in it.config }
        // Half of the 12 s film is 6 s.
        slider.config[SemanticsActions.SetProgress].action!!(0.5f)
        await("seek to the middle") { player.position.value == 6.0 }
        ui.tap("Voltar 10 s")
        // Going back 10 s from 6 s stops at 0, and going forward 10 s from 0 gives 10.
        await("seek back") { player.position.value == 0.0 }
        ui.tap("Avançar 10 s")
        await("seek forward") { player.position.value == 10.0 }
        ui.tap(PLAY_LABEL)
        await("playing") { !player.isPaused.value }

        // A long press plays at double speed until the finger lifts.
        scene().sendPointerEvent(PointerEventType.Press, at(0.5f, 0.3f))
        // The press is held for 800 ms of screen time, long enough to count as a long press here.
        ui.screen.advance(800)
        await("double speed") { MPVLib.getPropertyDouble(player.handle, "speed") == 2.0 }
        assertTrue(ui.screen.has("2.0x"))
        scene().sendPointerEvent(PointerEventType.Release, at(0.5f, 0.3f))
        await("normal speed") { MPVLib.getPropertyDouble(player.handle, "speed") == 1.0 }

        // Dragging down on the right half lowers the volume.
        scene().sendPointerEvent(PointerEventType.Press, at(0.75f, 0.55f))
        // Ten moves of 2% each take the finger from 55% to 75% of the height, which is the release
        // point.
        for (step in 1..10) {
            scene().sendPointerEvent(PointerEventType.Move, at(0.75f, 0.55f + step * 0.02f))
            ui.screen.advance(16)
        }
        scene().sendPointerEvent(PointerEventType.Release, at(0.75f, 0.75f))
        // A missing volume reading counts as 100, so the wait only ends once mpv reports a lower
        // value.
        await("a lower volume") { (MPVLib.getPropertyDouble(player.handle, "volume") ?: 100.0) < 100.0 }
    }

    @Test
    fun m3uChannelTrackAndSubtitleChoicesReachMpv() {
        // The origin serves a master playlist with two audio renditions and one subtitle
        // rendition, a one-segment media playlist, and 376 bytes of "G" for any other path.
        origin = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val body = when (exchange.requestURI.path) {
                    "/master.m3u8" -> "#EXTM3U\n" +
                        "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"Main\",LANGUAGE=\"en\"\n" +
                        "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"Dub\",LANGUAGE=\"pt\"\n" +
                        "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",NAME=\"English\",LANGUAGE=\"en\",URI=\"s.m3u8\"\n" +
                        "#EXT-X-STREAM-INF:BANDWIDTH=800000,AUDIO=\"a\",SUBTITLES=\"s\"\nlive.m3u8\n"
                    "/live.m3u8" -> "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\nseg.ts\n"
                    else -> "G".repeat(376)
                }.toByteArray()
                // The length is sent up front, matching the exact body size.
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        val m3u = Playlist("m1", "Lista", PlaylistKind.M3U)
        lateinit var channelId: String
        // A lambda, because channelId is only known after the import; calling it earlier would
        // throw on the lateinit.
        val key = { "player/M3U_CHANNEL/m1/$channelId" }
        ui = AppUnderTest()
        runBlocking {
            ui.app.playlistRepository.add(m3u)
            // Imports one channel that points at the origin's master playlist.
            ui.app.m3uImporter.replace(m3u, listOf(ParsedM3UChannel("Filmes 24h", "http://127.0.0.1:${origin!!.address.port}/master.m3u8")), "")
            channelId = ui.app.database.m3uChannelDao().getByPlaylist("m1").single().id
        }
        ui.open(Routes.playerM3u("m1", channelId))
        val player = (ui.nav.currentBackStackEntry!!.viewModelStore[key()] as PlayerViewModel).player
        // Waits until mpv reports two audio tracks and two subtitle entries.
        await("the track lists") { player.audioTracks.value.size == 2 && player.subtitleTracks.value.size == 2 }
        waitText("Filmes 24h")

        showControls()
        ui.tap("Faixas")
        ui.tap("Dub — pt")
        // Dub is the second audio rendition, so mpv's aid becomes 2.
        await("the audio choice") { MPVLib.getPropertyLong(player.handle, "aid") == 2L }
        // Back closes the track sheet while the player stays open, since the controls are shown
        // again right after.
        ui.activity.onBackPressed()
        ui.screen.advance(300)
        showControls()
        ui.tap("Legendas")
        ui.tap("English — en")
        await("the subtitle choice") { player.currentSubtitleTrackId.value == 1 }
        // The third toggleable node is taken as the italic switch, so this depends on the order of
        // toggles in the subtitle sheet.
        val italic = ui.screen.nodes().filter { SemanticsProperties.ToggleableState in it.config }[2]
        ui.activity.composeScene!!.tap(italic.boundsInWindow.center)
        ui.screen.advance(300)
        // tapLast takes the last "+" on screen; together with the italic switch, this gives
        // sub-italic yes and a sub-delay of 0.1 s.
        ui.tapLast("+")
        await("italic subtitles, 0.1 s later") {
            MPVLib.getPropertyString(player.handle, "sub-italic") == "yes" && MPVLib.getPropertyDouble(player.handle, "sub-delay") == 0.1
        }
        assertEquals(1L, MPVLib.getPropertyLong(player.handle, "sid"))
    }

    @Test
    fun nextEpisodeOpensTheFirstOfTheNextSeasonInPlaceOfThisOne() {
        val vm = open(Routes.playerSeries("p1", "30102"), "player/SERIES_EPISODE/p1/30102") {
            val db = ui.app.database
            // Series 301 gets two seasons for p1, and 30102 is the last episode of season 1, so
            // the next episode is 30201, the first of season 2.
            db.seasonDao().upsertAll(listOf(SeasonEntity("p1_301_1", 301, "p1", 1), SeasonEntity("p1_301_2", 301, "p1", 2)))
            db.episodeDao().upsertAll(
                listOf(
                    EpisodeEntity("30101", "30101", 1, "Vidas Cruzadas - S01E01", "mp4", seasonId = "p1_301_1"),
                    EpisodeEntity("30102", "30102", 2, "Vidas Cruzadas - S01E02", "mp4", seasonId = "p1_301_1"),
                    EpisodeEntity("30201", "30201", 1, "Vidas Cruzadas - S02E01", "mp4", seasonId = "p1_301_2"),
                ),
            )
        }
        await("playback and the next episode") { vm.player.playbackPipelinePrimed && vm.nextEpisodeId.value == "30201" }
        // The history row keeps the series name as its secondary title.
        await("the history entry") { history().any { it.type == "series" && it.streamId == "30102" && it.secondaryTitle == "Vidas Cruzadas" } }
        showControls()
        ui.tap("Próximo episódio")
        await("the next episode") { ui.nav.currentBackStackEntry?.arguments?.getString("episodeId") == "30201" }
        waitText("Vidas Cruzadas - S02E01")
        // The new episode replaced the previous player on the back stack instead of being stacked
        // on top of it.
        assertNotEquals("player/series/{playlistId}/{episodeId}", ui.nav.previousBackStackEntry?.destination?.route)
        val next = ui.nav.currentBackStackEntry!!.viewModelStore["player/SERIES_EPISODE/p1/30201"] as PlayerViewModel
        await("the next episode playing") { next.player.playbackPipelinePrimed }
        // The next episode loads the panel's series URL with its mp4 extension.
        assertEquals("${panel.address}/series/demo/demo/30201.mp4", MPVLib.getPropertyString(next.player.handle, "path"))
    }

    @Test
    fun aFilmResumesWhereTheHistoryLeftOff() {
        val vm = open(Routes.playerMovie("p1", 203), "player/MOVIE/p1/203") {
            // 8 s of a 12 s film is already recorded as watched.
            ui.app.database.watchHistoryDao().upsert(WatchHistoryEntity("vod", "203", "p1", "O Último Alvo", positionMs = 8_000, durationMs = 12_000))
        }
        await("playback") { vm.player.playbackPipelinePrimed }
        // The check uses >= because playback may have moved past 8 s by the time the position is
        // read.
        await("the saved position") { vm.player.position.value >= 8.0 }
    }

    @Test
    fun aFilmTheServerLacksShowsTheMpvError() {
        open(Routes.playerMovie("p1", 999), "player/MOVIE/p1/999") {
            // Film 999 exists only in the local table, so the panel answers 404 when mpv asks for
            // it.
            ui.app.database.vodStreamDao().upsertAll(listOf(VodStreamEntity(999, "Sumido", containerExtension = "mp4", playlistId = "p1")))
        }
        waitText("Reprodução indisponível")
        waitText("Conteúdo não encontrado (404)")
    }

    companion object {
        private const val PLAY_LABEL = "Reproduzir"
        private const val PAUSE_LABEL = "Pausar"

        // The config API stand-in allows channel 101 for P2P, but unsigned.
        private val config = ConfigApiServer(allowedLiveChannelIds = setOf("101"))

        @BeforeClass @JvmStatic
        fun startConfigApi() {
            // Points service discovery at the config server through a system property before any
            // test builds the app; the property is cleared after the class finishes.
            System.setProperty(ServiceDiscoveryManager.BOOTSTRAP_PROPERTY, config.start().address)
        }

        @AfterClass @JvmStatic
        fun stopConfigApi() {
            System.clearProperty(ServiceDiscoveryManager.BOOTSTRAP_PROPERTY)
            config.stop()
        }
    }
}
