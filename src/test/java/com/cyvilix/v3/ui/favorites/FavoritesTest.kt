package com.cyvilix.v3.ui.favorites

import com.cyvilix.v3.PHONE
import com.cyvilix.v3.ui.Routes
import com.cyvilix.v3.ui.search.AppScreens
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class FavoritesTest {
    @Test
    fun favoritesTabListsWhatWasStarredByTypeAndUnstarringRemovesIt() {
        val opened = mutableListOf<String>()
        var searched = false
        val ui = AppScreens {
            UnifiedFavoritesBody("p1", { opened += "movie $it" }, { opened += "series $it" }, { opened += "live $it" }, { searched = true })
        }
        ui.seedCatalogue()
        runBlocking {
            ui.app.favoriteRepository.setFavorite(3, "p1", "live", true)
            ui.app.favoriteRepository.setFavorite(11, "p1", "vod", true)
            ui.app.favoriteRepository.setFavorite(21, "p1", "series", true)
        }
        ui.waitFor("Matrix")
        val rows = listOf("Globo", "Matrix", "Friends")
        assertEquals(rows, ui.screen.texts().filter { it in rows })
        ui.tap("Filmes")
        assertEquals(listOf("Matrix"), ui.screen.texts().filter { it in rows })
        ui.tap("Matrix")
        ui.tap("Remover dos favoritos")
        ui.waitFor("Nenhum filme favorito")
        ui.tap("Buscar")
        ui.tap("Tudo")
        assertFalse(ui.screen.has("Matrix"))
        ui.tap("Friends")
        assertEquals(listOf("movie 11", "series 21"), opened)
        assertTrue(searched)
    }

    @Test
    fun favoritesScreenShowsTheRoutesTypeAndSwitchesType() {
        val ui = AppScreens()
        ui.seedCatalogue()
        runBlocking {
            ui.app.favoriteRepository.setFavorite(11, "p1", "vod", true)
            ui.app.favoriteRepository.setFavorite(21, "p1", "series", true)
        }
        ui.open(Routes.favorites("p1", "series"))
        ui.waitFor("Friends")
        assertFalse(ui.screen.has("Matrix"))
        ui.tap("Filmes")
        ui.waitFor("Matrix")
        ui.tap("Matrix")
        assertEquals("movie/{playlistId}/{streamId}", ui.nav.currentDestination?.route)
    }
}
