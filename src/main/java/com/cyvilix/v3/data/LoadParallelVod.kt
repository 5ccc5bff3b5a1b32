/*
 * Fetches VOD streams with their categories from the store's database for a playlist id.
 */
package com.cyvilix.v3.data

import com.cyvilix.v3.data.local.VodStreamWithCategory

internal suspend fun loadParallelVod(store: PlaylistContentStore, playlistId: String): List<VodStreamWithCategory> =
    store.database.vodStreamDao().getWithCategory(playlistId)
