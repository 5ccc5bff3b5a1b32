/*
 * Lazy-list item that shows the continue-watching shelf for one playlist.
 */
package com.cyvilix.v3.ui.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Passes the playlist id and the movie, episode and live handlers through unchanged on each
 * composition.
 */
class MoviesContinueWatchingItem(
    private val playlistId: String,
    private val onResumeMovie: (streamId: Int) -> Unit,
    private val onResumeEpisode: (episodeId: String) -> Unit,
    private val onPlayLive: (streamId: Int) -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Fixes the shelf to the "vod" kind; the modifier takes its default.
        ContinueWatchingShelf(playlistId = playlistId, onResumeMovie = onResumeMovie, onResumeEpisode = onResumeEpisode, onPlayLive = onPlayLive, "vod")
    }
}
