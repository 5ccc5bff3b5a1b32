/*
 * Covers favourites and watch history in Room. FavoriteRepository toggles favourites keyed by
 * stream id, playlist and content type, and its flows report the changes. The watch history DAO
 * upserts entries per type, stream and playlist, and lists one playlist's entries newest first up
 * to a limit.
 */
package com.cyvilix.v3.data

import androidx.room.Room
import com.cyvilix.v3.data.local.AppDatabase
import com.cyvilix.v3.data.local.WatchHistoryEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ViewingDataTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = Room.databaseBuilder(app, AppDatabase::class.java, "viewing.db").build()

    @After fun close() = db.close()

    @Test
    fun favoriteToggledIsObserved() = runBlocking {
        val favorites = FavoriteRepository(db.favoriteDao(), PlaylistContentStore(app, db))
        // stateIn collects the flow in this IO scope so isFavorite keeps following the database;
        // cancelling the scope at the end stops that collection.
        val scope = CoroutineScope(Dispatchers.IO)
        val isFavorite = favorites.observeIsFavorite(10, "p1", "live").stateIn(scope)
        // stateIn suspends until the first value, so this is the database's initial answer.
        assertFalse(isFavorite.value)
        favorites.toggle(10, "p1", "live")
        // The toggle reaches the StateFlow asynchronously; the test waits up to 5 s for true
        // instead of reading a value that may not have updated yet.
        withTimeout(5_000) { isFavorite.first { it } }
        assertFalse(favorites.observeIsFavorite(10, "p1", "vod").first())
        assertEquals(setOf(10), favorites.observeIds("p1", "live").first())
        // A series with the same id as the live channel is a favorite of its own.
        favorites.toggle(10, "p1", "series")
        // The live set is unchanged by the series toggle.
        assertEquals(setOf(10), favorites.observeIds("p1", "live").first())
        assertEquals(setOf(10), favorites.observeIds("p1", "series").first())
        // A second toggle of the same key removes the favourite again.
        favorites.toggle(10, "p1", "live")
        withTimeout(5_000) { isFavorite.first { !it } }
        scope.cancel()
    }

    @Test
    fun watchHistoryIsNewestFirstAndRewatchingMovesAnEntryUp() = runBlocking {
        val dao = db.watchHistoryDao()
        dao.upsert(WatchHistoryEntity("live", "10", "p1", "Canal 10", watchedAt = 1_000))
        dao.upsert(WatchHistoryEntity("vod", "20", "p1", "Filme", watchedAt = 2_000))
        dao.upsert(WatchHistoryEntity("live", "11", "p2", "Outra lista", watchedAt = 3_000))
        // Same type, stream and playlist as the first entry, so it replaces that entry with
        // watchedAt 4000 instead of adding another. p1 then lists 10 (4000) before 20 (2000), and
        // p2's entry is left out.
        dao.upsert(WatchHistoryEntity("live", "10", "p1", "Canal 10", watchedAt = 4_000))
        assertEquals(listOf("10", "20"), dao.observeRecent("p1", limit = 20).first().map { it.streamId })
        // limit = 1 keeps only the newest entry, 10.
        assertEquals(listOf("10"), dao.observeRecent("p1", limit = 1).first().map { it.streamId })
    }
}
