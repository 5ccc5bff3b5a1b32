/*
 * Reads a playlist's VOD streams with categories by playlist.id; loadPlaylistStreams runs it
 * alongside the other queries.
 */
package com.cyvilix.v3.data

import com.cyvilix.v3.data.local.VodStreamWithCategory
import com.cyvilix.v3.model.Playlist

internal suspend fun loadVodStreamsWithCategory(store: PlaylistContentStore, playlist: Playlist): List<VodStreamWithCategory> =
    store.database.vodStreamDao().getWithCategory(playlist.id)
