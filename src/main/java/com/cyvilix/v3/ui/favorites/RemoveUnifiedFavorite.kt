/*
 * Removes one unified favorite by turning its filter type into a stream type string and calling
 * setFavorite with false.
 */
package com.cyvilix.v3.ui.favorites

import com.cyvilix.v3.data.FavoriteRepository

internal class RemoveUnifiedFavorite(
    private val repository: FavoriteRepository,
    private val item: UnifiedFavoriteItem,
    private val playlistId: String,
) {
    suspend operator fun invoke() {
        // Any type other than VOD or SERIES maps to live.
        val streamType = when (item.type) {
            UnifiedFilter.VOD -> "vod"
            UnifiedFilter.SERIES -> "series"
            else -> "live"
        }
        repository.setFavorite(
            streamId = item.id,
            playlistId = playlistId,
            streamType = streamType,
            isFavorite = false,
        )
    }
}
