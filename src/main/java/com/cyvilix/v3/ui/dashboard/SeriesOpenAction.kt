package com.cyvilix.v3.ui.dashboard

import com.cyvilix.v3.data.local.SeriesWithCategory

/**
 * Opens the series of the clicked row.
 */
internal class SeriesOpenAction(
    private val onOpenSeries: (Int) -> Unit,
    private val row: SeriesWithCategory,
) : () -> Unit {
    override fun invoke() {
        // Opens by series.seriesId, which is a different value from the row id used as the list
        // key.
        onOpenSeries(row.series.seriesId)
    }
}
