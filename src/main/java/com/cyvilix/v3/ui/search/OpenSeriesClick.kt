/*
 * Click handler that opens a series by passing the row's series id to the callback.
 */
package com.cyvilix.v3.ui.search

import com.cyvilix.v3.data.local.SeriesWithCategory

internal class OpenSeriesClick(
    private val onOpenSeries: (Int) -> Unit,
    private val row: SeriesWithCategory,
) : () -> Unit {
    override fun invoke() {
        onOpenSeries(row.series.seriesId)
    }
}
