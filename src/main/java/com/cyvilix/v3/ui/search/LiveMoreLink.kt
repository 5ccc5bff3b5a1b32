/*
 * Renders the "more" link under the live-stream results. It shows how many live matches are left
 * out of the inline list, and tapping it switches the search filter to LIVE.
 */
package com.cyvilix.v3.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.cyvilix.v3.data.local.LiveStreamWithCategory

internal class LiveMoreLink(
    private val liveResults: List<LiveStreamWithCategory>,
    private val onSelectFilter: (SearchFilter) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The results beyond the first INLINE_ROWS, which are the ones shown inline.
        val hiddenCount = liveResults.size - INLINE_ROWS
        // Keyed on the callback, so the same lambda is reused across recompositions until the
        // callback changes.
        val onMore = remember(onSelectFilter) { { onSelectFilter(SearchFilter.LIVE) } }
        MoreLink(hiddenCount, onMore)
    }
}
