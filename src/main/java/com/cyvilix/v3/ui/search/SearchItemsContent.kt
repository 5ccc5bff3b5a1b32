/*
 * Renders one row of a lazy search list. It looks up the hit at the given index and shows it as a
 * SearchRow whose click handler is a SearchHitClickAction.
 */
package com.cyvilix.v3.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Suppress("ktlint:standard:function-naming", "UnusedReceiverParameter")
internal class SearchItemsContent(
    private val items: List<SearchHit>,
    private val onOpenLive: (Int) -> Unit,
    private val onOpenMovie: (Int) -> Unit,
    private val onOpenSeries: (Int) -> Unit,
    private val onPlayM3uChannel: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val hit = items[index]
        SearchRow(
            hit = hit,
            onClick =
                remember(hit, onOpenLive, onOpenMovie, onOpenSeries, onPlayM3uChannel) {
                    SearchHitClickAction(
                        hit = hit,
                        onOpenLive = onOpenLive,
                        onOpenMovie = onOpenMovie,
                        onOpenSeries = onOpenSeries,
                        onPlayM3uChannel = onPlayM3uChannel,
                    )
                },
        )
    }
}
