/*
 * Renders the heading of the series section in the search results. It pairs the series title
 * string and a TV icon with the total number of series matches, not only the ones shown inline.
 */
package com.cyvilix.v3.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tv
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.cyvilix.v3.R
import com.cyvilix.v3.data.local.SeriesWithCategory

internal class SeriesSectionHeader(
    private val seriesResults: List<SeriesWithCategory>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SectionHeader(stringResource(R.string.screen_series), seriesResults.size, Icons.Default.Tv)
    }
}
