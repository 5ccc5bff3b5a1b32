/*
 * Opens the movie and series detail routes against a synced panel, and checks what they show and
 * where their buttons lead by reading the current route and its arguments from the navigation
 * controller. The series test goes to the player, pops back to the detail, and then picks another
 * season. The last test stops the panel before opening a series, so that loading its seasons
 * fails.
 */
package com.cyvilix.v3.ui.dashboard.detail

import com.cyvilix.v3.AppUnderTest
import com.cyvilix.v3.PHONE
import com.cyvilix.v3.syncedPanel
import com.cyvilix.v3.ui.Routes
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class DetailScreensTest {
    private val panel = syncedPanel()
    private val h = AppUnderTest()

    @After
    fun stop() = panel.stop()

    @Test
    fun movieShowsItsInfoTogglesItsFavoriteAndWatchOpensThePlayer() {
        h.open(Routes.movie("p1", 201))
        h.until { h.screen.has("Fuga Veloz") }
        assertTrue(h.screen.has("★ 7.4"))
        h.screen.tap("Adicionar aos favoritos")
        h.until { h.screen.hasDescription("Remover dos favoritos") }
        // The favourite is checked in the repository as well, not only through the button's
        // description.
        assertTrue(runBlocking { h.app.favoriteRepository.observeIsFavorite(201, "p1", "vod").first() })
        h.screen.tap("Assistir")
        h.until { h.route() == "player/movie/{playlistId}/{streamId}" }
        assertEquals(201, h.arg("streamId"))
    }

    @Test
    fun seriesLoadsItsSeasonsAndEpisodesFromThePanelAndOpensThemInThePlayer() {
        h.open(Routes.series("p1", 301))
        h.until { h.screen.has("Vidas Cruzadas - S01E01") }
        assertTrue(h.screen.has("Temporada 2") && h.screen.has("2 episódios"))
        h.screen.tap("Vidas Cruzadas - S01E02")
        h.until { h.route() == "player/series/{playlistId}/{episodeId}" }
        // Tapping an episode row opens that episode; its id is a string argument.
        assertEquals("30102", h.arg("episodeId"))

        h.nav.popBackStack()
        h.until { h.screen.has("Assistir") }
        h.screen.tap("Temporada 2")
        h.until { h.screen.has("Vidas Cruzadas - S02E01") }
        // With season 2 picked, Assistir still opens 30101, the first episode of season 1.
        h.screen.tap("Assistir")
        h.until { h.route() == "player/series/{playlistId}/{episodeId}" }
        assertEquals("30101", h.arg("episodeId"))
    }

    @Test
    fun aPanelFailureShowsThatTheSeasonsCouldNotLoad() {
        // Series 302 needs the panel to load its seasons, so stopping the panel first makes that
        // load fail.
        panel.stop()
        h.open(Routes.series("p1", 302))
        h.until { h.screen.has("Não foi possível carregar as temporadas") }
    }
}
