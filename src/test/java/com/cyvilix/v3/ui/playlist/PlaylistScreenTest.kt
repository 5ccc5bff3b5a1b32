/*
 * Runs the whole app with phone qualifiers, seeding one Xtream and one M3U playlist with a single
 * imported channel and marking the M3U one as last used. The app therefore opens that playlist's
 * content first. The test goes back to the playlist list, checks that both kinds are listed and
 * opens the M3U edit form. It then deletes the M3U playlist through its options menu, checking
 * both the repository and the channel table.
 */
package com.cyvilix.v3.ui.playlist

import com.cyvilix.v3.CyviLixApp
import com.cyvilix.v3.AppUnderTest
import com.cyvilix.v3.PHONE
import com.cyvilix.v3.model.Playlist
import com.cyvilix.v3.model.PlaylistKind
import com.cyvilix.v3.networking.ParsedM3UChannel
import com.cyvilix.v3.ui.Routes
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class PlaylistScreenTest {
    @Test
    fun listShowsBothKindsEditsTheM3uFormAndDeletesWithItsChannels() {
        val app = RuntimeEnvironment.getApplication() as CyviLixApp
        runBlocking {
            app.playlistRepository.add(Playlist("x1", "Casa", PlaylistKind.XTREAM, "http://panel", "u", "p"))
            val m3u = Playlist("m1", "Lista", PlaylistKind.M3U, "http://host/list.m3u")
            app.playlistRepository.add(m3u)
            app.m3uImporter.replace(m3u, listOf(ParsedM3UChannel("Globo", "http://s/globo")), "")
        }
        // Written before AppUnderTest starts, so startup opens m1, whose only channel "Globo" is
        // awaited next.
        app.lastPlaylistStore.write("m1")
        val ui = AppUnderTest()
        ui.waitFor("Globo")
        // Back from the dashboard the splash opened leads to the playlist list.
        ui.tap("Voltar")
        ui.until("the list") { ui.nav.currentDestination?.route == "playlists" && ui.screen.has("Casa") }
        ui.waitFor("Lista")
        assertTrue(ui.screen.texts().containsAll(listOf("Casa", "Xtream", "M3U")))

        // The last options button belongs to "Lista", as the playlistId "m1" on the edit route
        // confirms.
        ui.tapLast("Playlist options")
        ui.tap("Editar")
        assertEquals(Routes.addM3uPlaylist(), ui.nav.currentDestination?.route)
        assertEquals("m1", ui.nav.currentBackStackEntry?.arguments?.getString("playlistId"))
        ui.waitFor("http://host/list.m3u")

        ui.nav.popBackStack()
        // The edit form's "Playlist Name" field disappearing means the list is showing again.
        ui.until("the list") { !ui.screen.has("Playlist Name") }
        ui.tapLast("Playlist options")
        ui.tap("Excluir")
        // The first "Excluir" is the menu item. tapLast then takes the later node with the same
        // text, which confirms the deletion.
        ui.tapLast("Excluir")
        ui.until("the deletion") { !ui.screen.has("Lista") }
        assertEquals(listOf("x1"), runBlocking { app.playlistRepository.observeAll().first().map { it.id } })
        // A count of 0 shows that deleting the playlist also removed its imported channels.
        assertEquals(0, runBlocking { app.database.m3uChannelDao().countForPlaylist("m1") })
    }
}
