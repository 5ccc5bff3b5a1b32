/*
 * Renders the live stream at a given index of the list as a result row with the live icon, and
 * plays that stream when it is clicked.
 */
package com.cyvilix.v3.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.runtime.Composable
import com.cyvilix.v3.data.local.LiveStreamWithCategory

@Composable
internal fun LazyItemScope.SearchResultsLiveItem(
    items: List<LiveStreamWithCategory>,
    onPlayLive: (LiveStreamWithCategory) -> Unit,
    index: Int,
) {
    // The index must lie within items; the click handler captures this element rather than the
    // index.
    val item = items[index]
    ResultRow(
        title = item.stream.name,
        subtitle = item.categoryName,
        image = item.stream.streamIcon,
        icon = Icons.Default.LiveTv,
        onClick = { onPlayLive(item) },
    )
}
