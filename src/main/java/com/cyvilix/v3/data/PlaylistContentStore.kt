package com.cyvilix.v3.data

import com.cyvilix.v3.data.local.LiveStreamWithCategory
import com.cyvilix.v3.data.local.SeriesWithCategory
import com.cyvilix.v3.data.local.VodStreamWithCategory

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Each list is written before its category map, so a reader may briefly see a new list with the
 * old grouping.
 */
class PlaylistContentStore {
    // ============ Playlist Contents (Local StateFlows) ============

    private val _liveStreams = MutableStateFlow<List<LiveStreamWithCategory>>(emptyList())
    private val _vodStreams = MutableStateFlow<List<VodStreamWithCategory>>(emptyList())
    private val _seriesItems = MutableStateFlow<List<SeriesWithCategory>>(emptyList())

    private val _liveStreamsByCategoryId = MutableStateFlow<Map<String, List<LiveStreamWithCategory>>>(emptyMap())
    private val _vodStreamsByCategoryId = MutableStateFlow<Map<String, List<VodStreamWithCategory>>>(emptyMap())
    private val _seriesItemsByCategoryId = MutableStateFlow<Map<String, List<SeriesWithCategory>>>(emptyMap())

    suspend fun reloadFromDatabase(playlistId: String) {
        coroutineScope {
            // The three queries start concurrently; awaiting them in order means live is published
            // even while vod and series are still loading. If any query throws, coroutineScope
            // cancels the others and rethrows, so later flows keep their previous values.
            val liveDeferred = async { database.liveStreamDao().getWithCategory(playlistId) }
            val vodDeferred = async { database.vodStreamDao().getWithCategory(playlistId) }
            val seriesDeferred = async { database.seriesDao().getWithCategory(playlistId) }
            
            val live = liveDeferred.await()
            _liveStreams.value = live
            // Streams with a null categoryId are grouped under the empty-string key, so every item
            // in _liveStreams also appears in exactly one group of the map.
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
