/*
 * Fetches live streams with their categories for a playlist given only its id string.
 */
package com.cyvilix.v3.data

import com.cyvilix.v3.data.local.LiveStreamWithCategory

internal suspend fun loadParallelLiveStreams(store: PlaylistContentStore, playlistId: String): List<LiveStreamWithCategory> =
    store.database.liveStreamDao().getWithCategory(playlistId)
