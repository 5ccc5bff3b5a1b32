/*
 * Queries a playlist's live, VOD and series rows concurrently in the caller's scope, then
 * publishes each list and a category-id index into the store. Each publish happens only while
 * store.loadToken still equals token, so a newer load stops this one partway and leaves the lists
 * it already published in place.
 */
package com.cyvilix.v3.data

import com.cyvilix.v3.data.local.LiveStreamWithCategory
import com.cyvilix.v3.data.local.SeriesWithCategory
import com.cyvilix.v3.data.local.VodStreamWithCategory
import com.cyvilix.v3.model.Playlist
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.loadPlaylistStreams(store: PlaylistContentStore, token: UUID, playlist: Playlist) {
        // Run all three queries in parallel
        val liveDeferred = async { loadLiveStreamsWithCategory(store, playlist) }
        val vodDeferred = async { loadVodStreamsWithCategory(store, playlist) }
        val seriesDeferred = async { loadSeriesWithCategory(store, playlist) }

        // Await each result and emit as soon as it arrives; stop if a newer load has replaced the token
        val liveItems = liveDeferred.await()
        if (store.loadToken != token) return
        store._liveStreams.value = liveItems
        // Null category ids group under the empty-string key, so ids 5, 5, null give {5: [a, b],
        // "": [c]}.
        store._liveStreamsByCategoryId.value = liveItems.groupBy { it.stream.categoryId ?: "" }

        // VOD is awaited only after live, so its results never publish before the live ones.
        val vodItems = vodDeferred.await()
        if (store.loadToken != token) return
        store._vodStreams.value = vodItems
        store._vodStreamsByCategoryId.value = vodItems.groupBy { it.stream.categoryId ?: "" }

        val seriesItems = seriesDeferred.await()
        if (store.loadToken != token) return
        store._seriesItems.value = seriesItems
        store._seriesItemsByCategoryId.value = seriesItems.groupBy { it.series.categoryId ?: "" }
    }
