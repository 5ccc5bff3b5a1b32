/*
 * Returns the client's live stream list as is, with no progress reporting.
 */
package com.cyvilix.v3.data

import com.cyvilix.v3.networking.XtreamApiClient
import com.cyvilix.v3.networking.XtreamLiveStream

suspend fun fetchLiveStreams(api: XtreamApiClient): List<XtreamLiveStream> = api.getLiveStreams()
