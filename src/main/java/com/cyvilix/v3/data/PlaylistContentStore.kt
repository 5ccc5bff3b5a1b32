/*
 * Holds the catalogue of one active playlist in StateFlows: its live, VOD and series categories,
 * its streams, and the same streams grouped by category id. The flows are filled from the
 * database. loadPlaylistSuspending marks the playlist active, publishes its categories and then
 * loads its streams. A random token lets the newest load win, so an older load stops writing to
 * the flows. refresh first downloads the catalogue and replaces the local rows, then reloads
 * through loadPlaylistSuspending.
 */
package com.cyvilix.v3.data

import android.content.Context
import com.cyvilix.v3.R
import com.cyvilix.v3.data.local.AppDatabase
import com.cyvilix.v3.data.local.CategoryEntity
import com.cyvilix.v3.data.local.LiveStreamWithCategory
import com.cyvilix.v3.data.local.SeriesWithCategory
import com.cyvilix.v3.data.local.VodStreamWithCategory
import com.cyvilix.v3.model.Playlist
import com.cyvilix.v3.networking.XtreamApiException
import java.util.UUID

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PlaylistContentStore(
    internal val appContext: Context,
    internal val database: AppDatabase,
) {
    // ============ Playlist Contents (Local StateFlows) ============

    internal val _liveStreams = MutableStateFlow<List<LiveStreamWithCategory>>(emptyList())
    internal val _vodStreams = MutableStateFlow<List<VodStreamWithCategory>>(emptyList())
    internal val _seriesItems = MutableStateFlow<List<SeriesWithCategory>>(emptyList())

    /**
     * The key is the stream's categoryId, and streams with a null categoryId go under the key "".
     * reloadFromDatabase fills these maps.
     */
    internal val _liveStreamsByCategoryId = MutableStateFlow<Map<String, List<LiveStreamWithCategory>>>(emptyMap())
    internal val _vodStreamsByCategoryId = MutableStateFlow<Map<String, List<VodStreamWithCategory>>>(emptyMap())
    internal val _seriesItemsByCategoryId = MutableStateFlow<Map<String, List<SeriesWithCategory>>>(emptyMap())

    /**
     * Only publishCategories writes the category flows.
     */
    private val _liveCategories = MutableStateFlow<List<CategoryEntity>>(emptyList())
    private val _vodCategories = MutableStateFlow<List<CategoryEntity>>(emptyList())
    private val _seriesCategories = MutableStateFlow<List<CategoryEntity>>(emptyList())

    /**
     * loadPlaylistSuspending and refresh both set this, so a refresh that wraps a load can see it
     * cleared by the inner load before its own finally block runs.
     */
    private val _isLoading = MutableStateFlow(false)
    internal val _loadError = MutableStateFlow<String?>(null)
    private val _loadingMessage = MutableStateFlow<String?>(null)
    /**
     * Set to true only by a load whose token is still current when its streams have been
     * published.
     */
    private val _streamsLoaded = MutableStateFlow(false)

    val liveStreams: StateFlow<List<LiveStreamWithCategory>> = _liveStreams.asStateFlow()
    val vodStreams: StateFlow<List<VodStreamWithCategory>> = _vodStreams.asStateFlow()
    val seriesItems: StateFlow<List<SeriesWithCategory>> = _seriesItems.asStateFlow()
    val liveStreamsByCategoryId: StateFlow<Map<String, List<LiveStreamWithCategory>>> = _liveStreamsByCategoryId.asStateFlow()
    val vodStreamsByCategoryId: StateFlow<Map<String, List<VodStreamWithCategory>>> = _vodStreamsByCategoryId.asStateFlow()
    val seriesItemsByCategoryId: StateFlow<Map<String, List<SeriesWithCategory>>> = _seriesItemsByCategoryId.asStateFlow()
    val liveCategories: StateFlow<List<CategoryEntity>> = _liveCategories.asStateFlow()
    val vodCategories: StateFlow<List<CategoryEntity>> = _vodCategories.asStateFlow()
    val seriesCategories: StateFlow<List<CategoryEntity>> = _seriesCategories.asStateFlow()
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    val loadError: StateFlow<String?> = _loadError.asStateFlow()
    val loadingMessage: StateFlow<String?> = _loadingMessage.asStateFlow()
    val streamsLoaded: StateFlow<Boolean> = _streamsLoaded.asStateFlow()

    /** The load in progress; a newer load replaces it and the older one stops publishing. */
    @Volatile internal var loadToken: UUID? = null

    /** The playlist whose content the flows hold. */
    @Volatile private var activePlaylistId: String? = null

    /** Row counts of one playlist's catalogue. */
    data class CatalogStats(val live: Int = 0, val vod: Int = 0, val series: Int = 0)

    /**
     * Runs the three count queries one after another, so rows added between queries can make the
     * totals inconsistent with each other.
     */
    suspend fun catalogStats(playlistId: String): CatalogStats = CatalogStats(
        live = database.liveStreamDao().countForPlaylist(playlistId),
        vod = database.vodStreamDao().countForPlaylist(playlistId),
        series = database.seriesDao().countForPlaylist(playlistId),
    )

    /**
     * Makes [playlist] the active one and publishes its categories and streams from the database.
     * A failure is shown through [loadError]; a newer load makes this one stop publishing.
     */
    suspend fun loadPlaylistSuspending(playlist: Playlist) {
        /**
         * A new token is stored before any suspending call, so every load that is already running
         * sees the mismatch at its next check.
         */
        val token = UUID.randomUUID()
        loadToken = token
        activePlaylistId = playlist.id
        /**
         * Clears the state left by the previous playlist, so observers don't read it as loaded
         * while the new content arrives.
         */
        _streamsLoaded.value = false
        _loadError.value = null
        _isLoading.value = true
        try {
            val categories = loadCategories(playlist.id)
            // When a newer load has started during the category read, this load returns without
            // publishing. Its finally block also leaves isLoading alone, because that flag now
            // belongs to the newer load.
            if (loadToken != token) return
            publishCategories(categories)
            // coroutineScope waits for any child work that loadPlaylistStreams starts. The token
            // is passed so that work can check whether it is still current.
            coroutineScope { loadPlaylistStreams(this@PlaylistContentStore, token, playlist) }
            if (loadToken == token) _streamsLoaded.value = true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Uses the exception's text as the message, or its toString when the message is null.
            if (loadToken == token) _loadError.value = e.message ?: e.toString()
        } finally {
            if (loadToken == token) _isLoading.value = false
        }
    }

    /** Downloads the catalogue again (sync before reload), with progress and failure in the flows. */
    suspend fun refresh(playlist: Playlist) {
        // Failures inside loadPlaylistSuspending are caught and reported there, so the catch
        // blocks below mostly see failures from the sync step.
        _loadError.value = null
        _isLoading.value = true
        try {
            // Each progress step is published as the loading message until the finally block
            // clears it.
            syncFromNetworkReplacingLocal(playlist) { _loadingMessage.value = it }
            // Reloads after the sync so the flows show the rows that were just written.
            loadPlaylistSuspending(playlist)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _loadError.value = e.message ?: e.toString()
        } finally {
            // Cleared regardless of token, even if another load has started in the meantime.
            _isLoading.value = false
            _loadingMessage.value = null
        }
    }

    /**
     * Downloads the Xtream catalogue of [playlist] and replaces its local rows with it, leaving
     * adult content out when the playlist filters it. [progress] gets the step being run. Callers
     * refresh the flows afterwards (reloadFromDatabaseIfActive).
     */
    suspend fun syncFromNetworkReplacingLocal(playlist: Playlist, progress: (String) -> Unit) {
        val api = XtreamApiClientFactory(playlist)
        progress(appContext.getString(R.string.sync_categories))
        // Both network steps share one handler, so a failure in either one produces the same
        // rethrown error.
        val (categories, streams) = try {
            val categories = fetchAllCategories(api)
            progress(appContext.getString(R.string.sync_live))
            categories to fetchAllStreams(api, progress, this)
        } catch (e: XtreamApiException) {
            // The error is rethrown with the same message resource, the original exception as its
            // cause, and the resource resolved to text, so catch blocks above get readable text
            // through e.message.
            throw XtreamApiException(e.messageRes, e, appContext.getString(e.messageRes))
        }
        progress(appContext.getString(R.string.sync_list_preparing))
        // The catalogue rows are built with the playlist's adult-content flag, so filtered rows
        // never reach the database.
        val rows = XtreamCatalogRows(playlist.id, playlist.filterAdultContent, categories, streams)
        progress(appContext.getString(R.string.sync_persisting))
        replaceLocalRows(playlist.id, rows.categoryRows, rows.liveRows, rows.vodRows, rows.seriesRows)
    }

    /** Re-reads the database when [playlistId] is the playlist on screen, e.g. after a sync. */
    suspend fun reloadFromDatabaseIfActive(playlistId: String) {
        // Does nothing unless this playlist is the active one. No load token is taken here, so a
        // load running at the same time can overwrite what this writes.
        if (activePlaylistId != playlistId) return
        publishCategories(loadCategories(playlistId))
        reloadFromDatabase(playlistId)
    }

    /**
     * Reads the categories stored under the type keys "live", "vod" and "series", in that order.
     */
    private suspend fun loadCategories(playlistId: String) = Triple(
        database.categoryDao().getByType(playlistId, "live"),
        database.categoryDao().getByType(playlistId, "vod"),
        database.categoryDao().getByType(playlistId, "series"),
    )

    /**
     * The Triple's order matters: first goes to live, second to VOD and third to series.
     */
    private fun publishCategories(categories: Triple<List<CategoryEntity>, List<CategoryEntity>, List<CategoryEntity>>) {
        _liveCategories.value = categories.first
        _vodCategories.value = categories.second
        _seriesCategories.value = categories.third
    }

    /**
     * The three queries run concurrently. Their results are published in a fixed order: live, then
     * VOD, then series. If one query fails, coroutineScope cancels the rest and rethrows, and any
     * flows already published keep their new values.
     */
    suspend fun reloadFromDatabase(playlistId: String) {
        coroutineScope {
            val liveDeferred = async { database.liveStreamDao().getWithCategory(playlistId) }
            val vodDeferred = async { database.vodStreamDao().getWithCategory(playlistId) }
            val seriesDeferred = async { database.seriesDao().getWithCategory(playlistId) }
            
            val live = liveDeferred.await()
            _liveStreams.value = live
            // For example, streams with categoryId "5", "5" and null give {"5"=[first, second],
            // ""=[third]}.
            _liveStreamsByCategoryId.value = live.groupBy { it.stream.categoryId ?: "" }

            val vod = vodDeferred.await()
            _vodStreams.value = vod
            _vodStreamsByCategoryId.value = vod.groupBy { it.stream.categoryId ?: "" }

            val series = seriesDeferred.await()
            _seriesItems.value = series
            _seriesItemsByCategoryId.value = series.groupBy { it.series.categoryId ?: "" }
        }
    }

}
