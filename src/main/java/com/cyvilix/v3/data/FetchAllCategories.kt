/*
 * Loads live, VOD and series categories concurrently from one client and returns them in a Triple
 * in that order.
 */
package com.cyvilix.v3.data

import com.cyvilix.v3.networking.XtreamApiClient
import com.cyvilix.v3.networking.XtreamCategory
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope

suspend fun fetchAllCategories(
    api: XtreamApiClient,
): Triple<List<XtreamCategory>, List<XtreamCategory>, List<XtreamCategory>> = supervisorScope {
    val live = async { fetchLiveCategories(api) }
    val vod = async { fetchVodCategories(api) }
    val series = async { fetchSeriesCategories(api) }
    // Any failed fetch rethrows at its await, so no partial Triple is returned.
    Triple(live.await(), vod.await(), series.await())
}
