package com.cyvilix.v3.ui.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class MoviesContinueWatchingItem(
    private val playlistId: String,
    private val onResumeMovie: (streamId: Int) -> Unit,
    private val onResumeEpisode: (episodeId: String) -> Unit,
    private val onPlayLive: (streamId: Int) -> Unit
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C851@39290L252:PlaylistDashboardScreen.kt#sr7zap")
        // Same skip rule: 16 means the scope is unchanged and no recomposition is forced.
        if (changed and 17 != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(1310757252, changed, -1, "com.cyvilix.v3.ui.dashboard.MoviesTabBody.<anonymous>.<anonymous>.<anonymous> (PlaylistDashboardScreen.kt:851)")
            }
            // Fixes the shelf to the "vod" kind. The trailing 24576 and 32 are change and default
            // flags passed through unchanged, so the null argument takes its default.
            ContinueWatchingShelf(playlistId = playlistId, onResumeMovie = onResumeMovie, onResumeEpisode = onResumeEpisode, onPlayLive = onPlayLive, "vod", null, composer, 24576, 32)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Reuses the last composed shelf.
            composer.skipToGroupEnd()
        }
    }
}
