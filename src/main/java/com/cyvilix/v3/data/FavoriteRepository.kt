/*
 * Stores favorites as rows through FavoriteDao and turns them into item lists by matching their
 * ids against PlaylistContentStore's catalogue flows. toggle and setFavorite write rows built from
 * only the stream id, the playlist id and the type. The observe functions combine those rows with
 * the catalogue, so names and icons come from the catalogue as it currently stands.
 */
package com.cyvilix.v3.data

import com.cyvilix.v3.data.local.FavoriteDao
import com.cyvilix.v3.data.local.FavoriteEntity
import com.cyvilix.v3.data.local.LiveStreamWithCategory
import com.cyvilix.v3.data.local.SeriesWithCategory
import com.cyvilix.v3.data.local.VodStreamWithCategory
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

/**
 * Xtream favorites ('live', 'vod', 'series') per playlist. The lists pair the favorite rows with
 * the catalogue the store holds, newest favorite first.
 */
class FavoriteRepository(
    private val dao: FavoriteDao,
    private val contentStore: PlaylistContentStore,
) {
    fun observeIsFavorite(channelId: Int, playlistId: String, type: String): Flow<Boolean> =
        dao.observeIsFavorite(channelId, playlistId, type)

    /**
     * LinkedHashSet keeps the order in which the DAO returns the rows, and pick follows that order
     * later. A repeated stream id is kept only once.
     */
    fun observeIds(playlistId: String, type: String): Flow<Set<Int>> =
        dao.observeByType(playlistId, type).map { rows -> rows.mapTo(LinkedHashSet()) { it.streamId } }

    /** name, streamIcon and categoryName are not stored; the lists take them from the catalogue. */
    suspend fun toggle(
        channelId: Int,
        playlistId: String,
        type: String,
        name: String? = null,
        streamIcon: String? = null,
        categoryName: String? = null,
    ) {
        // Reads the current state and writes its opposite. A stored favorite is deleted, and
        // anything else is inserted.
        setFavorite(channelId, playlistId, type, !dao.isFavorite(channelId, playlistId, type))
    }

    suspend fun setFavorite(streamId: Int, playlistId: String, streamType: String, isFavorite: Boolean) {
        if (isFavorite) dao.insert(FavoriteEntity(streamId, playlistId, streamType))
        else dao.delete(streamId, playlistId, streamType)
    }

    fun observeLive(playlistId: String): Flow<List<LiveStreamWithCategory>> =
        pick(playlistId, "live", contentStore.liveStreams) { it.stream.streamId }

    fun observeVod(playlistId: String): Flow<List<VodStreamWithCategory>> =
        pick(playlistId, "vod", contentStore.vodStreams) { it.stream.streamId }

    fun observeSeries(playlistId: String): Flow<List<SeriesWithCategory>> =
        pick(playlistId, "series", contentStore.seriesItems) { it.series.seriesId }

    /**
     * combine emits again whenever either the favorite ids or the catalogue list changes, once
     * both flows have emitted at least once.
     */
    private fun <T> pick(playlistId: String, type: String, items: Flow<List<T>>, id: (T) -> Int): Flow<List<T>> =
        combine(observeIds(playlistId, type), items) { ids, all ->
            val byId = all.associateBy(id)
            // Favorites missing from the catalogue are dropped. For example, ids {7, 3, 9} against
            // a catalogue holding 3 and 7 give [item 7, item 3].
            ids.mapNotNull { byId[it] }
        }
}
