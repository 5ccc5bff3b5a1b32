/*
 * Writes the negation of the favorite state, as read when run is called, for this series and
 * playlist with the "series" kind.
 */
package com.cyvilix.v3.ui.dashboard.detail

import androidx.compose.runtime.State
import com.cyvilix.v3.data.FavoriteRepository

/** Toggle a series in/out of favorites. */
internal class ToggleFavoriteAction(
    private val repository: FavoriteRepository,
    private val seriesId: Int,
    private val playlistId: String,
    private val isFavorite: State<Boolean>,
) {
    suspend fun run() {
        repository.setFavorite(seriesId, playlistId, "series", !isFavorite.value)
    }
}
