/*
 * Reads a playlist's series with categories by playlist.id; loadPlaylistStreams runs it alongside
 * the other queries.
 */
package com.cyvilix.v3.data

import com.cyvilix.v3.data.local.SeriesWithCategory
import com.cyvilix.v3.model.Playlist

internal suspend fun loadSeriesWithCategory(store: PlaylistContentStore, playlist: Playlist): List<SeriesWithCategory> =
    store.database.seriesDao().getWithCategory(playlist.id)
