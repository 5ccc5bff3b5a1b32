/*
 * Drives PlaylistContentStore.syncFromNetworkReplacingLocal against a local XtreamPanelServer and
 * a Room database, then reads the stored rows back through the DAOs. The playlist has the adult
 * filter on by default, and tests copy it to change the filter or the password. The progress
 * callback collects the messages sent during a sync.
 */
package com.cyvilix.v3.networking

import androidx.room.Room
import com.cyvilix.v3.R
import com.cyvilix.v3.data.PlaylistContentStore
import com.cyvilix.v3.data.local.AppDatabase
import com.cyvilix.v3.model.Playlist
import com.cyvilix.v3.model.PlaylistKind
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import xtream.XtreamPanelServer

@RunWith(RobolectricTestRunner::class)
class XtreamSyncTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A named database file under the Robolectric application. It is closed after each test, once
     * the panel has stopped.
     */
    private val db = Room.databaseBuilder(app, AppDatabase::class.java, "sync.db").build()
    private val store = PlaylistContentStore(app, db)
    private val panel = XtreamPanelServer.start(0, File(XtreamPanelServer.SAMPLE_CATALOG))
    private val playlist = Playlist("p1", "Demo", PlaylistKind.XTREAM, panel.address, "demo", "demo", filterAdultContent = true)

    @After
    fun close() {
        panel.stop()
        db.close()
    }

    @Test
    fun syncReplacesTheCatalogueAndLeavesAdultContentOut() = runBlocking {
        val messages = mutableListOf<String>()
        store.syncFromNetworkReplacingLocal(playlist) { messages += it }
        // Both the movie and the series progress messages must be sent; other messages may appear
        // as well.
        assertTrue(messages.containsAll(listOf(app.getString(R.string.sync_movies), app.getString(R.string.sync_series))))

        val live = db.liveStreamDao().getWithCategory("p1")
        // Compared as a set, so the order of the live rows is free. The filtered sync stores three
        // channels.
        assertEquals(setOf("Canal Notícias 24h" to "Notícias", "Mundo News" to "Notícias", "Esporte Total" to "Esportes"),
            live.map { it.stream.name to it.categoryName }.toSet())
        // The VOD categories are compared as an ordered list, and one category name appears twice.
        assertEquals(listOf("Ação", "Comédia", "Ação"), db.vodStreamDao().getWithCategory("p1").map { it.categoryName })
        assertEquals(listOf(301, 302), db.seriesDao().getWithCategory("p1").map { it.series.seriesId })

        // Without the filter a second sync brings the adult channel back and replaces, not adds, rows.
        store.syncFromNetworkReplacingLocal(playlist.copy(filterAdultContent = false)) {}
        // Live rises from three to four rows while vod and series stay at 3 and 2 rather than
        // doubling.
        assertEquals(PlaylistContentStore.CatalogStats(live = 4, vod = 3, series = 2), store.catalogStats("p1"))
    }

    @Test
    fun aRefusedAccountFailsWithTheAuthMessageAndKeepsTheRows() = runBlocking {
        store.syncFromNetworkReplacingLocal(playlist) {}
        // The refused second sync throws, and its message is the localized auth text.
        val error = runCatching { store.syncFromNetworkReplacingLocal(playlist.copy(password = "x")) {} }.exceptionOrNull()
        assertEquals(app.getString(R.string.add_xtream_auth_failed), error?.message)
        // The three live rows from the first sync are still there after the failure.
        assertEquals(3, store.catalogStats("p1").live)
    }
}
