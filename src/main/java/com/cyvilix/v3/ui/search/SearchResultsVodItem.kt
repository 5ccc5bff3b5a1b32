/*
 * Renders the movie at a given index as a result row with the movie icon, opening that movie when
 * it is clicked.
 */
package com.cyvilix.v3.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.runtime.Composable
import com.cyvilix.v3.data.local.VodStreamWithCategory

@Composable
internal fun LazyItemScope.SearchResultsVodItem(
    items: List<VodStreamWithCategory>,
    onOpenMovie: (VodStreamWithCategory) -> Unit,
    index: Int,
) {
    // The index must lie within items; the category name becomes the row subtitle.
    val item = items[index]
    ResultRow(
        title = item.stream.name,
        subtitle = item.categoryName,
        image = item.stream.streamIcon,
        icon = Icons.Default.Movie,
        onClick = { onOpenMovie(item) },
    )
}
