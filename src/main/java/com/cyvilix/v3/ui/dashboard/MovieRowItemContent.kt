/*
 * Draws the poster card for the movie at one row index, with a click that opens that movie.
 */
package com.cyvilix.v3.ui.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.cyvilix.v3.data.local.VodStreamWithCategory

class MovieRowItemContent(
    private val items: List<VodStreamWithCategory>,
    private val onOpenMovie: (streamId: Int) -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val row = items[index]
        // Remembered per handler and row, so recompositions reuse one click object until either
        // changes.
        val onClick = remember(onOpenMovie, row) { MovieClickAction(onOpenMovie, row) }
        PosterCard(row.stream.name, row.stream.streamIcon, ImageKind.Movie, onClick)
    }
}
