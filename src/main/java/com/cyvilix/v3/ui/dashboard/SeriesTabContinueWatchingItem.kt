/*
 * Renders the continue-watching shelf as one lazy-list item of the series tab. The shelf is
 * limited to the "series" content type, and all three resume callbacks are forwarded to it
 * unchanged.
 */
package com.cyvilix.v3.ui.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Continue-watching item of SeriesTabBody's list, limited to series.
 */
internal class SeriesTabContinueWatchingItem(
    private val playlistId: String,
    private val onResumeMovie: (Int) -> Unit,
    private val onResumeEpisode: (String) -> Unit,
    private val onPlayLive: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The filter string must match the content type value that ContinueWatchingShelf compares
        // against.
        ContinueWatchingShelf(
            playlistId = playlistId,
            onResumeMovie = onResumeMovie,
            onResumeEpisode = onResumeEpisode,
            onPlayLive = onPlayLive,
            contentTypeFilter = "series",
        )
    }
}
