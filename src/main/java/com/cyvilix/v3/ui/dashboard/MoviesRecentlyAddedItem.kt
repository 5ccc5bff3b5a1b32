package com.cyvilix.v3.ui.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class MoviesRecentlyAddedItem(
    private val playlistId: String,
    private val onOpenMovie: (streamId: Int) -> Unit
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C860@39604L117:PlaylistDashboardScreen.kt#sr7zap")
        // Runs unless the scope is unchanged (16) and the composer may skip.
        if (changed and 17 != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(1487085509, changed, -1, "com.cyvilix.v3.ui.dashboard.MoviesTabBody.<anonymous>.<anonymous>.<anonymous> (PlaylistDashboardScreen.kt:860)")
            }
            // The final 12 marks the null and 0 arguments as defaulted, so the shelf applies its
            // own values.
            RecentlyAddedShelf(playlistId = playlistId, onOpenMovie = onOpenMovie, null, 0, composer, 0, 12)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Keeps the prior shelf output.
            composer.skipToGroupEnd()
        }
    }
}
