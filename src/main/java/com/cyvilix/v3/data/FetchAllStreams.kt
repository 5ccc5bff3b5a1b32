/*
 * Fetches live streams, movies and series concurrently from one client and returns them as a
 * Triple in that order; only the movie and series fetches report progress through the callback.
 */
package com.cyvilix.v3.data

import com.cyvilix.v3.networking.XtreamApiClient
import com.cyvilix.v3.networking.XtreamLiveStream
import com.cyvilix.v3.networking.XtreamSeries
import com.cyvilix.v3.networking.XtreamVODStream
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope

suspend fun fetchAllStreams(
    api: XtreamApiClient,
    progress: (String) -> Unit,
    store: PlaylistContentStore,
): Triple<List<XtreamLiveStream>, List<XtreamVODStream>, List<XtreamSeries>> = supervisorScope {
    val live = async { fetchLiveStreams(api) }
    // Movie and series fetches run concurrently, so their progress messages may arrive in either
    // order.
    val vod = async { fetchVodStreams(progress, store, api) }
    val series = async { fetchSeriesStreams(progress, store, api) }
    Triple(live.await(), vod.await(), series.await())
}
