/*
 * Checks the history route. It first shows the empty text; then rows are written to the
 * watch-history table while the screen is open. The screen must list them newest first, only for
 * playlist p1, and a tap on a film must open it with its stream id.
 */
package com.cyvilix.v3.ui.history

import com.cyvilix.v3.AppUnderTest
import com.cyvilix.v3.PHONE
import com.cyvilix.v3.data.local.WatchHistoryEntity
import com.cyvilix.v3.ui.Routes
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class WatchHistoryTest {
    @Test
    fun historyListsWhatWasPlayedNewestFirstAndOpensIt() {
        val ui = AppUnderTest()
        ui.open(Routes.history("p1"))
        ui.waitFor("Nenhum histórico")
        val dao = ui.app.database.watchHistoryDao()
        runBlocking {
            dao.upsert(WatchHistoryEntity("vod", "11", "p1", "Matrix", watchedAt = 1_000))
            dao.upsert(WatchHistoryEntity("series", "e5", "p1", "Friends", secondaryTitle = "T1 E5", positionMs = 60_000, durationMs = 120_000, watchedAt = 3_000))
            dao.upsert(WatchHistoryEntity("live", "3", "p1", "Globo", watchedAt = 2_000))
            // This row is the newest of all, but it belongs to another playlist, so Record must
            // not appear.
            dao.upsert(WatchHistoryEntity("live", "4", "other", "Record", watchedAt = 4_000))
        }
        ui.waitFor("Matrix")
        val titles = listOf("Friends", "T1 E5", "Globo", "Matrix", "Record")
        // watchedAt values of 3000, 2000 and 1000 give Friends (with its secondary title), then
        // Globo, then Matrix.
        assertEquals(listOf("Friends", "T1 E5", "Globo", "Matrix"), ui.screen.texts().filter { it in titles })
        ui.tap("Matrix")
        // The vod id is stored as the string "11" but reaches the destination as an Int argument.
        assertEquals("11", ui.nav.currentBackStackEntry?.arguments?.getInt("streamId").toString())
    }
}
