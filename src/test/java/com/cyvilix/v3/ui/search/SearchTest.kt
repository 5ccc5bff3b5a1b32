package com.cyvilix.v3.ui.search

import com.cyvilix.v3.PHONE
import com.cyvilix.v3.ui.Routes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class SearchTest {
    @Test
    fun searchTabRanksEachKindWithMoreLinksAndOpensResults() {
        val opened = mutableListOf<String>()
        val ui = AppScreens {
            SearchBody("p1", { opened += "movie $it" }, { opened += "series $it" }, { opened += "live $it" })
        }
        ui.seedCatalogue()
        ui.waitFor("Digite para buscar")
        ui.type("globo")
        val texts = ui.screen.texts()
        val rows = listOf("Globo", "Globo News", "Globoplay 1", "Globoplay 2", "+1 resultados", "O Globo de Ouro", "Globo Repórter")
        assertEquals(texts.toString(), rows, texts.filter { it in rows })
        assertFalse(ui.screen.has("Canal Globo"))
        ui.tap("+1 resultados")
        assertFalse(ui.screen.has("O Globo de Ouro"))
        ui.tap("Canal Globo")
        ui.tap("Tudo")
        ui.tap("O Globo de Ouro")
        ui.tap("Globo Repórter")
        assertEquals(listOf("live 2", "movie 10", "series 20"), opened)
        ui.type("zzz")
        assertTrue(ui.screen.has("Nenhum resultado para \"zzz\""))
    }

    @Test
    fun searchRouteRanksTheWholeCatalogueKindByKindAndOpensAHit() {
        val ui = AppScreens()
        ui.seedCatalogue()
        ui.open(Routes.search("p1"))
        ui.waitFor("Digite para buscar")
        ui.type("globo")
        ui.waitFor("Canal Globo")
        val rows = listOf("Globo", "Globo News", "Globoplay 1", "Globoplay 2", "Canal Globo", "O Globo de Ouro", "Globo Repórter")
        assertEquals(rows, ui.screen.texts().filter { it in rows })
        assertTrue(ui.screen.has("Filmes · Cinema"))
        ui.tap("O Globo de Ouro")
        assertEquals("movie/{playlistId}/{streamId}", ui.nav.currentDestination?.route)
    }
}
