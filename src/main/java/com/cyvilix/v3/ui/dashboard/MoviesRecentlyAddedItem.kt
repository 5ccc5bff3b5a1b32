package com.cyvilix.v3.ui.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class MoviesRecentlyAddedItem(
    private val playlistId: String,
    private val onOpenMovie: (streamId: Int) -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The modifier and the limit take their defaults, so the shelf applies its own values.
        RecentlyAddedShelf(playlistId = playlistId, onOpenMovie = onOpenMovie)
    }
}
