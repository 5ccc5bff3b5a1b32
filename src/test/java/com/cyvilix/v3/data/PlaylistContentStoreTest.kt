/*
 * Exercises PlaylistContentStore against a Room database built on the Robolectric application. A
 * test writes rows with replaceLocalRows, then loadPlaylistSuspending fills the store's state
 * flows, and the asserts read those flows and catalogStats directly. Each test gets its own
 * database field, which is closed after the test.
 */
package com.cyvilix.v3.data

import androidx.room.Room
import com.cyvilix.v3.data.local.AppDatabase
import com.cyvilix.v3.data.local.CategoryEntity
import com.cyvilix.v3.data.local.LiveStreamEntity
import com.cyvilix.v3.data.local.SeriesEntity
import com.cyvilix.v3.data.local.VodStreamEntity
import com.cyvilix.v3.model.Playlist
import com.cyvilix.v3.model.PlaylistKind
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlaylistContentStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = Room.databaseBuilder(app, AppDatabase::class.java, "store.db").build()
    private val store = PlaylistContentStore(app, db)
    private val playlist = Playlist("p1", "Casa", PlaylistKind.XTREAM)

    @After fun close() = db.close()

    @Test
    fun syncedRowsLoadWithTheirCategoryNames() = runBlocking {
        // Category id "1" is given twice, once as live and once as vod, and the later asserts show
        // that each stream type joins only the categories of its own type.
        store.replaceLocalRows(
            "p1",
            listOf(
                CategoryEntity("1", "Notícias", "live", "p1"),
                CategoryEntity("1", "Ação", "vod", "p1"),
                CategoryEntity("7", "Drama", "series", "p1", sortIndex = 1),
            ),
            listOf(LiveStreamEntity(10, "Canal 10", categoryId = "1", playlistId = "p1")),
            listOf(VodStreamEntity(20, "Filme", categoryId = "1", playlistId = "p1")),
            listOf(
                SeriesEntity(31, "Segunda", categoryId = "7", sortIndex = 2, playlistId = "p1"),
                SeriesEntity(30, "Primeira", categoryId = "7", sortIndex = 1, playlistId = "p1"),
                // No category of type 'series' with this id: the given join leaves it out.
                SeriesEntity(32, "Sem categoria", categoryId = "1", playlistId = "p1"),
            ),
        )
        // Must come after replaceLocalRows: the flows reflect what the database held when this
        // load ran.
        store.loadPlaylistSuspending(playlist)

        assertEquals(null, store.loadError.value)
        assertTrue(store.streamsLoaded.value)
        // Series come back ordered by sortIndex (Primeira 1, Segunda 2), although they were
        // inserted the other way round, and series 32 is absent because "1" is not a series
        // category.
        assertEquals(listOf("Primeira" to "Drama", "Segunda" to "Drama"), store.seriesItems.value.map { it.series.name to it.categoryName })
        assertEquals(listOf(30, 31), store.seriesItemsByCategoryId.value["7"]!!.map { it.series.seriesId })
        assertEquals("Notícias", store.liveStreamsByCategoryId.value["1"]!!.single().categoryName)
        assertEquals("Ação", store.vodStreams.value.single().categoryName)
        // Only the live-typed category "1" appears here, not the vod one with the same id.
        assertEquals(listOf("Notícias"), store.liveCategories.value.map { it.name })
        // series = 3 counts row 32 as well, so the stats do not drop rows that have no matching
        // category, unlike seriesItems.
        assertEquals(PlaylistContentStore.CatalogStats(live = 1, vod = 1, series = 3), store.catalogStats("p1"))
    }

    @Test
    fun twoPlaylistsKeepTheirOwnRowsOfOneStreamId() = runBlocking {
        // Two accounts on one panel list the same stream ids.
        for (pid in listOf("p1", "p2")) {
            // Stream id 10 is written for p1 and then p2; p1 still has its one row afterwards, so
            // rows are kept apart per playlist and writing p2 does not clear p1.
            store.replaceLocalRows(pid, emptyList(), listOf(LiveStreamEntity(10, "Canal 10", playlistId = pid)), emptyList(), emptyList())
        }
        assertEquals(1, db.liveStreamDao().countForPlaylist("p1"))
        assertEquals("Canal 10", db.liveStreamDao().findById(10, "p1")?.name)
    }
}
