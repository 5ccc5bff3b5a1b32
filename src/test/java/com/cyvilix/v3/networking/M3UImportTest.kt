package com.cyvilix.v3.networking

import com.cyvilix.v3.CyviLixApp
import com.cyvilix.v3.model.Playlist
import com.cyvilix.v3.model.PlaylistKind
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class M3UImportTest {
    private val app = RuntimeEnvironment.getApplication() as CyviLixApp
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/list.m3u") { exchange ->
            val body = PLAYLIST.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    @Test
    fun importFromLoopbackUrlFillsChannelsAndEpg() = runBlocking {
        val playlist = Playlist("m1", "Casa", PlaylistKind.M3U, serverUrl = "$base/list.m3u")
        app.playlistRepository.add(playlist)
        val parsed = M3UParser.parse(M3UFetcher.fetch(playlist.serverUrl.toHttpUrl()))
        app.m3uImporter.replace(playlist, parsed.channels, parsed.epgUrl)
        // A re-import replaces the rows and keeps each channel's id.
        app.m3uImporter.replace(playlist, parsed.channels, parsed.epgUrl)

        val rows = app.appDatabaseForDownloads.m3uChannelDao().getByPlaylist("m1")
        assertEquals(listOf("Band", "Globo"), rows.map { it.name })
        assertEquals(listOf("Abertos", "Abertos"), rows.map { it.groupTitle })
        assertEquals("http://epg/guide.xml", app.playlistRepository.find("m1")?.m3uEpgUrl)

        try {
            M3UFetcher.fetch("$base/missing.m3u".toHttpUrl())
            fail("a 404 must not import")
        } catch (e: M3UServerException) {
            assertEquals(404, e.code)
        }
    }

    private companion object {
        const val PLAYLIST = "#EXTM3U url-tvg=\"http://epg/guide.xml\"\n" +
            "#EXTINF:-1 tvg-id=\"globo\" group-title=\"Abertos\",Globo\nhttp://s/globo.m3u8\n" +
            "#EXTINF:-1 tvg-id=\"band\" group-title=\"Abertos\",Band\nhttp://s/band.m3u8\n"
    }
}
