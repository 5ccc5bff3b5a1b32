/*
 * Drives the whole app from a cold MainActivity launch against a local Xtream panel server, and
 * checks that the remembered playlist opens its dashboard and shows the downloaded catalogue. Each
 * test first stores the playlist and the last-playlist id through start, and only then launches
 * the activity, so the stored data must come first. waitFor polls the screen's texts while moving
 * its clock forward, and go taps a label and then waits for the texts the next view should show.
 * Where a test needs a changed catalogue or a failed connection, it restarts the panel on the same
 * port.
 */
package com.cyvilix.v3.ui.dashboard

import com.cyvilix.v3.CyviLixApp
import com.cyvilix.v3.DeviceScreen
import com.cyvilix.v3.MainActivity
import com.cyvilix.v3.PHONE
import com.cyvilix.v3.TV
import com.cyvilix.v3.data.local.WatchHistoryEntity
import com.cyvilix.v3.model.Playlist
import com.cyvilix.v3.model.PlaylistKind
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import xtream.XtreamPanelServer
import java.io.File

/** The Xtream dashboard from the start: the last playlist opens and downloads the stand-in panel's catalogue. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class PlaylistDashboardScreenTest {
    private val app = RuntimeEnvironment.getApplication() as CyviLixApp
    private var panel = XtreamPanelServer.start(0, File(XtreamPanelServer.SAMPLE_CATALOG))

    @After
    fun close() = panel.stop()

    /**
     * By default this is an Xtream playlist with id p1 at the panel's address; p1 matches the
     * playlist id of the watch-history row written in the phone test.
     */
    private fun start(playlist: Playlist = Playlist("p1", "Casa", PlaylistKind.XTREAM, panel.address, "demo", "demo")): DeviceScreen {
        runBlocking { app.playlistRepository.add(playlist) }
        app.lastPlaylistStore.write(playlist.id)
        // The activity is built only after the playlist and the last-playlist id are stored, so on
        // launch it finds this playlist as the last one.
        return DeviceScreen(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    }

    private fun DeviceScreen.waitFor(vararg texts: String) {
        // Up to 300 polls with 50 ms of screen time between them, about 15 s of screen time in
        // all, before the test fails and lists every text on screen.
        repeat(300) {
            if (texts.all { has(it) }) return
            advance(50)
        }
        throw AssertionError("${texts.toList()} not in ${texts()}")
    }

    private fun DeviceScreen.go(text: String, vararg expected: String) {
        check(tap(text)) { "no $text in ${texts()}" }
        waitFor(*expected)
        // Gives the new view another 500 ms of screen time before the next step.
        advance(500)
    }

    @Test
    fun phoneShowsHomeLiveMoviesAndSeriesAndThePickerOpensACategory() {
        // A film of playlist p1 watched 60 s out of 600 s, so the home has something to show under
        // "Continuar assistindo".
        runBlocking {
            app.database.watchHistoryDao()
                .upsert(WatchHistoryEntity("vod", "202", "p1", "Risos na Praia", positionMs = 60_000, durationMs = 600_000))
        }
        val screen = start()
        screen.waitFor("MAIS ASSISTIDO", "Canais de TV", "Continuar assistindo", "Novos lançamentos", "Séries em destaque")
        screen.go("Canais", "Notícias", "Canal Notícias 24h", "Mundo News")
        screen.go("Categorias", "Categorias ao vivo")
        screen.go("Esportes", "Esporte Total")
        // Once the Esportes category is picked, channels of the news category are no longer
        // listed.
        assertFalse(screen.has("Mundo News"))
        screen.go("Filmes", "Adicionados recentemente", "Ação", "Fuga Veloz", "O Último Alvo")
        screen.go("Séries", "Drama", "Vidas Cruzadas")
    }

    @Test
    @Config(qualifiers = TV)
    fun tvShowsTheSidebarAndZappingAndRefreshDownloadsAgainWithProgress() {
        val screen = start()
        screen.waitFor("Início", "TV ao vivo", "Filmes recentes")
        screen.go("TV ao vivo", "NOTÍCIAS", "Canal Notícias 24h", "2 canais")
        screen.go("Filmes", "Ação", "Fuga Veloz")
        // The panel now serves one more movie; refresh downloads it, telling each step.
        val port = panel.address.substringAfterLast(':').toInt()
        panel.stop()
        val catalog = File(XtreamPanelServer.SAMPLE_CATALOG).readText()
            .replace("\"vod_streams\": [", "\"vod_streams\": [{\"num\": 9, \"name\": \"Filme Novo\", \"stream_type\": \"movie\", \"stream_icon\": \"\", \"container_extension\": \"mp4\", \"stream_id\": 209, \"category_id\": \"10\", \"added\": \"1800000000\"}, ")
        panel = XtreamPanelServer(XtreamPanelServer.load(File.createTempFile("catalog", ".json").apply { writeText(catalog) })).start(port)
        screen.tap("Atualizar")
        val seen = mutableSetOf<String>()
        // Each turn advances only 16 ms, so progress labels (texts ending in an ellipsis) are
        // caught while they show; once the new film appears, the remaining turns do nothing.
        repeat(300) {
            if (!screen.has("Filme Novo")) { screen.advance(16); seen += screen.texts().filter { it.endsWith("…") } }
        }
        screen.waitFor("Filme Novo")
        // At least one progress label must have been seen during the refresh.
        assertTrue(seen.toString(), seen.isNotEmpty())
    }

    @Test
    fun aFailedDownloadShowsTheErrorAndRetryLoads() {
        val port = panel.address.substringAfterLast(':').toInt()
        // With the server stopped, the first download of the playlist cannot connect.
        panel.stop()
        val screen = start(Playlist("p1", "Casa", PlaylistKind.XTREAM, "http://127.0.0.1:$port", "demo", "demo"))
        screen.waitFor("Algo deu errado", "Tentar novamente")
        // Restarted on the same port, so the retry reaches the address the stored playlist holds.
        panel = XtreamPanelServer.start(port, File(XtreamPanelServer.SAMPLE_CATALOG))
        screen.go("Tentar novamente", "Canais de TV")
    }
}
