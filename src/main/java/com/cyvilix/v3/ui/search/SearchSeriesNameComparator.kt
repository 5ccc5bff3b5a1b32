/*
 * Orders series by name without regard to case, lowercasing both names before comparing them.
 */
package com.cyvilix.v3.ui.search

import com.cyvilix.v3.data.local.SeriesWithCategory

internal class SearchSeriesNameComparator : Comparator<SeriesWithCategory> {
    override fun compare(a: SeriesWithCategory, b: SeriesWithCategory): Int =
        compareValues(a.series.name.lowercase(), b.series.name.lowercase())
}
