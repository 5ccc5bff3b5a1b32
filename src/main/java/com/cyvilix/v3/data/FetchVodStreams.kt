/*
 * Reports a localized movie sync message, then returns all VOD streams from the client.
 */
package com.cyvilix.v3.data

import com.cyvilix.v3.R
import com.cyvilix.v3.networking.XtreamApiClient
import com.cyvilix.v3.networking.XtreamVODStream

suspend fun fetchVodStreams(
    progress: (String) -> Unit,
    store: PlaylistContentStore,
    api: XtreamApiClient,
): List<XtreamVODStream> {
    // Sent before the request, so it marks the start of the fetch, not its completion.
    progress(store.appContext.getString(R.string.sync_movies))
    return api.getVODStreams()
}
