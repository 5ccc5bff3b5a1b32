/*
 * Fetches a playlist's live streams with their categories; loadPlaylistStreams runs it
 * concurrently.
 */
package com.cyvilix.v3.data

import com.cyvilix.v3.data.local.LiveStreamWithCategory
import com.cyvilix.v3.model.Playlist

internal suspend fun loadLiveStreamsWithCategory(store: PlaylistContentStore, playlist: Playlist): List<LiveStreamWithCategory> =
    store.database.liveStreamDao().getWithCategory(playlist.id)
