package com.cyvilix.v3.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.cyvilix.v3.data.local.VodStreamWithCategory

/** One category's movies as a horizontal row of posters, inside MoviesTabBody's shelves. */
class MovieRow(
    private val items: List<VodStreamWithCategory>,
    private val onOpenMovie: (streamId: Int) -> Unit
) {
    @Composable
    operator fun invoke() {
        // The items list is compared by instance. A new list with equal contents still rebuilds
        // the row content, while mutating the same list in place does not. The remembered scope
        // lambda keeps LazyRow from seeing a new content block on every recomposition.
        val content = remember(items, onOpenMovie) { MovieRowScope(items, onOpenMovie) }
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}
