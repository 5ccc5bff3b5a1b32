/*
 * Renders the heading of the live-stream section in the search results. It pairs the live title
 * string and a live TV icon with the total number of live matches, not only the ones shown inline.
 */
package com.cyvilix.v3.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.cyvilix.v3.R
import com.cyvilix.v3.data.local.LiveStreamWithCategory

internal class LiveSectionHeader(
    private val liveResults: List<LiveStreamWithCategory>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SectionHeader(stringResource(R.string.search_type_live), liveResults.size, Icons.Default.LiveTv)
    }
}
