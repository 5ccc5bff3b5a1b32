package com.cyvilix.v3.ui.dashboard.category

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.cyvilix.v3.PHONE
import com.cyvilix.v3.ui.Routes
import com.cyvilix.v3.ui.dashboard.detail.AppHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class CategoryScreensTest {
    private val h = AppHarness()

    @After
    fun stop() = h.panel.stop()

    @Test
    fun liveCategoryListsItsChannelsAndSearchNarrowsThem() =
        search(Routes.liveCategory("p1", "1"), "Kanal ara", "Canal Notícias 24h", "Mundo News", "Nenhum canal encontrado")

    @Test
    fun movieCategoryListsItsMoviesSearchNarrowsThemAndOneOpensItsDetail() {
        search(Routes.vodCategory("p1", "10"), "Film ara", "Fuga Veloz", "O Último Alvo", "Nenhum filme encontrado")
        h.screen.tap("Temizle")
        h.until { h.screen.has("O Último Alvo") }
        // The poster above the title takes the click.
        val title = h.screen.nodes().first { it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text == "O Último Alvo" }.boundsInWindow
        h.screen.nodes().filter {
            SemanticsActions.OnClick in it.config && it.boundsInWindow.bottom <= title.top + 1 && title.left in it.boundsInWindow.left..it.boundsInWindow.right
        }.maxBy { it.boundsInWindow.bottom }.config[SemanticsActions.OnClick].action!!()
        h.until { h.route() == "movie/{playlistId}/{streamId}" }
        assertEquals(203, h.arg("streamId"))
    }

    @Test
    fun seriesCategoryListsItsSeriesAndSearchNarrowsThem() =
        search(Routes.seriesCategory("p1", "20"), "Dizi ara", "Vidas Cruzadas", "A Vila", "Nenhuma série encontrada")

    /** Both items show; typing part of [kept]'s name leaves it alone; a query matching none shows [emptyText]. */
    private fun search(route: String, placeholder: String, other: String, kept: String, emptyText: String) {
        h.open(route)
        h.until { h.screen.has(other) && h.screen.has(kept) }
        h.screen.tap(placeholder)
        h.screen.advance(100)
        assertTrue(h.screen.type(kept.takeLast(4).uppercase()))
        h.until { !h.screen.has(other) }
        assertTrue(h.screen.has(kept))
        h.screen.type("zzz")
        h.until { h.screen.has(emptyText) }
        assertFalse(h.screen.has(kept))
    }
}
