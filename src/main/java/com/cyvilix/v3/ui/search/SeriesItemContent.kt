/*
 * Draws one series search result at a given index. It shows the series name, its category, its
 * cover image and a TV icon, and opening it passes the series id on through OpenSeriesClick.
 */
package com.cyvilix.v3.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tv
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.cyvilix.v3.data.local.SeriesWithCategory

internal class SeriesItemContent(
    private val items: List<SeriesWithCategory>,
    private val onOpenSeries: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        // The click handler is remembered per callback and row, so a new OpenSeriesClick is built
        // only when either of them changes.
        ResultRow(
            row.series.name,
            row.categoryName,
            row.series.cover,
            Icons.Default.Tv,
            remember(onOpenSeries, row) { OpenSeriesClick(onOpenSeries, row) },
        )
    }
}
