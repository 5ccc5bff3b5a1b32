/*
 * Imports three M3U channels into a playlist through the app's repository and importer, then
 * drives M3uDashboardScreen on a phone-sized configuration. It checks the grouped listing and that
 * the favourite star writes to M3uFavoriteStore. It also checks that tapping a channel passes its
 * stable id, URL and name to onChannelClick.
 */
package com.cyvilix.v3.ui.dashboard

import com.cyvilix.v3.AppUnderTest
import com.cyvilix.v3.CyviLixApp
import com.cyvilix.v3.PHONE
import com.cyvilix.v3.data.M3uFavoriteStore
import com.cyvilix.v3.model.Playlist
import com.cyvilix.v3.model.PlaylistKind
import com.cyvilix.v3.networking.ParsedM3UChannel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class M3uDashboardScreenTest {
    @Test
    fun channelsGroupedFavoriteTogglesAndStaysTapPlays() {
        val app = RuntimeEnvironment.getApplication() as CyviLixApp
        val playlist = Playlist("m1", "Lista", PlaylistKind.M3U)
        runBlocking {
            app.playlistRepository.add(playlist)
            app.m3uImporter.replace(
                playlist,
                listOf(
                    ParsedM3UChannel("Globo", "http://s/globo", groupTitle = "Abertos"),
                    ParsedM3UChannel("Radio", "http://s/radio"),
                    ParsedM3UChannel("Band", "http://s/band", groupTitle = "Abertos"),
                ),
                "",
            )
        }
        // Band's stored id is read back so it can be compared with the favourite set.
        val band = runBlocking { app.database.m3uChannelDao().getByPlaylist("m1") }.first { it.name == "Band" }
        var played: List<String>? = null
        val ui = AppUnderTest { M3uDashboardScreen("m1", onBack = {}, onChannelClick = { id, url, name -> played = listOf(id, url, name) }) }
        val screen = ui.screen
        ui.waitFor("Radio")
        // The screen title is dropped so that only the list texts remain.
        val list = { screen.texts().filter { it != "Canais M3U" } }
        // Each group is headed by its name and count. Band precedes Globo although Globo was
        // imported first, and Radio, which has no group, falls under Outros.
        assertEquals(listOf("Abertos  •  2", "Band", "Globo", "Outros  •  1", "Radio"), list())

        // The first star is Band's: it joins the favourites, which a fresh store still reads.
        ui.tap("Adicionar aos favoritos")
        // The favourites section leads the list, and Abertos still counts two, so Band stays in
        // its own group too.
        assertEquals(listOf("Favoritos  •  1", "Band", "Abertos  •  2"), list().take(3))
        // A new store instance reads the same set, so the toggle was persisted.
        assertEquals(setOf(band.id), M3uFavoriteStore(app).ids.value)
        ui.tap("Remover dos favoritos")
        // Removing the only favourite removes the whole section.
        assertFalse(screen.has("Favoritos  •  1"))

        screen.tap("Radio")
        // The id passed is the importer's stableChannelId of the playlist id and the channel URL.
        assertEquals(listOf(com.cyvilix.v3.data.M3uImporter.stableChannelId("m1", "http://s/radio"), "http://s/radio", "Radio"), played)
    }
}
