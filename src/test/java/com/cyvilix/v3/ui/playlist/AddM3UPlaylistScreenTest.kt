/*
 * Checks the add-M3U form for both ways of importing: a URL fetched from a local HTTP server, and
 * a file returned from the system document picker. The server answers 200 with the two-channel
 * PLAYLIST only on /list.m3u, and 500 with "boom" on any other path, so one test can step through
 * a bad URL, a server error and a good list in turn. pick registers the file's contents with the
 * shadow content resolver before tapping the file button, then answers the picker's intent. Both
 * tests end on the dashboard route and check the stored playlist and its channels.
 */
package com.cyvilix.v3.ui.playlist

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.cyvilix.v3.AppUnderTest
import com.cyvilix.v3.PHONE
import com.cyvilix.v3.ui.Routes
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class AddM3UPlaylistScreenTest {
    /**
     * Port 0 lets the system pick a free port, which base then reads.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val ok = exchange.requestURI.path == "/list.m3u"
            val body = (if (ok) PLAYLIST else "boom").toByteArray()
            exchange.sendResponseHeaders(if (ok) 200 else 500, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    @Test
    fun urlImportReportsBadUrlAndServerErrorThenSavesTheChannels() {
        val ui = AppUnderTest()
        // playlists is opened first, so that it stays below the dashboard at the end.
        ui.open("playlists")
        ui.open(Routes.m3u())
        // Field 0 is the name and field 1 the URL, in the form's order.
        ui.setField(0, "Casa")
        ui.setField(1, "not a url")
        ui.tap("Salvar")
        ui.waitFor("URL inválida")
        ui.setField(1, "$base/missing.m3u")
        ui.tap("Salvar")
        ui.waitFor("O servidor respondeu com erro")
        // Neither failure saved a playlist.
        assertEquals(emptyList<Any>(), runBlocking { ui.app.playlistRepository.observeAll().first() })

        ui.setField(1, "$base/list.m3u")
        ui.tap("Salvar")
        ui.until("the dashboard") { ui.nav.currentDestination?.route == Routes.dashboard("{playlistId}") }
        // The new playlist's id is read from the dashboard route's argument.
        val id = ui.nav.currentBackStackEntry!!.arguments!!.getString("playlistId")!!
        val playlist = runBlocking { ui.app.playlistRepository.find(id) }!!
        // The EPG URL comes from the url-tvg attribute in the list's header.
        assertEquals(listOf("Casa", "$base/list.m3u", "http://epg/guide.xml"), listOf(playlist.name, playlist.serverUrl, playlist.m3uEpgUrl))
        val channels = runBlocking { ui.app.database.m3uChannelDao().getByPlaylist(id) }
        // The channels come back as Band then Globo, the reverse of their order in the file.
        assertEquals(listOf("Band", "Globo"), channels.map { it.name })
        // The add form is gone; the playlist list stays below the dashboard.
        assertEquals("playlists", ui.nav.previousBackStackEntry?.destination?.route)
    }

    @Test
    fun fileImportRefusesAFileWithoutChannelsThenSavesThePickedOne() {
        val ui = AppUnderTest()
        ui.open(Routes.m3u())
        ui.setField(0, "Arquivo")
        // A header with no channel lines, which the save must refuse.
        pick(ui, Uri.parse("content://docs/empty.m3u"), "#EXTM3U\n")
        ui.waitFor("empty.m3u")
        ui.tap("Salvar")
        ui.waitFor("Nenhum canal encontrado na lista")

        // The refused file is cleared before the good one is picked.
        ui.tap("Clear file")
        pick(ui, Uri.parse("content://docs/list.m3u"), PLAYLIST)
        ui.waitFor("list.m3u")
        ui.tap("Salvar")
        ui.until("the dashboard") { ui.nav.currentDestination?.route == Routes.dashboard("{playlistId}") }
        val playlists = runBlocking { ui.app.playlistRepository.observeAll().first() }
        assertEquals(listOf("Arquivo" to ""), playlists.map { it.name to it.serverUrl })
        assertEquals(2, runBlocking { ui.app.database.m3uChannelDao().countForPlaylist(playlists[0].id) })
    }

    /** Taps the file button and answers the document picker it starts with [uri] holding [text]. */
    private fun pick(ui: AppUnderTest, uri: Uri, text: String) {
        // Registered before the tap, so the stream is already there when the app reads the uri.
        shadowOf(ui.activity.contentResolver).registerInputStream(uri, text.byteInputStream())
        ui.tap("Choose .m3u / .m3u8 File")
        // The button must start an ACTION_OPEN_DOCUMENT picker that waits for a result.
        val started = shadowOf(ui.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        // Answers with RESULT_OK and the uri as the data, the way the picker would.
        shadowOf(ui.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        ui.screen.advance(200)
    }

    private companion object {
        /**
         * One url-tvg header and two channels in group Abertos; the tests check only the EPG URL
         * and the channel names.
         */
        const val PLAYLIST = "#EXTM3U url-tvg=\"http://epg/guide.xml\"\n" +
            "#EXTINF:-1 tvg-id=\"globo\" group-title=\"Abertos\",Globo\nhttp://s/globo.m3u8\n" +
            "#EXTINF:-1 tvg-id=\"band\" group-title=\"Abertos\",Band\nhttp://s/band.m3u8\n"
    }
}
