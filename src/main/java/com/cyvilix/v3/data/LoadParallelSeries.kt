/*
 * Fetches series with their categories from the store's database for a playlist id string.
 */
package com.cyvilix.v3.data

import com.cyvilix.v3.data.local.SeriesWithCategory

internal suspend fun loadParallelSeries(store: PlaylistContentStore, playlistId: String): List<SeriesWithCategory> =
    store.database.seriesDao().getWithCategory(playlistId)
