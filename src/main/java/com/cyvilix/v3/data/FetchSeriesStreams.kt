/*
 * Reports a localized series sync message, then returns all series from the client.
 */
package com.cyvilix.v3.data

import com.cyvilix.v3.R
import com.cyvilix.v3.networking.XtreamApiClient
import com.cyvilix.v3.networking.XtreamSeries

suspend fun fetchSeriesStreams(
    progress: (String) -> Unit,
    store: PlaylistContentStore,
    api: XtreamApiClient,
): List<XtreamSeries> {
    // Sent before the request, so it marks the start of the fetch, not its completion.
    progress(store.appContext.getString(R.string.sync_series))
    return api.getSeries()
}
