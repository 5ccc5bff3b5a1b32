/*
 * Renders the heading of the movie section in the search results. It pairs the movies title string
 * and a movie icon with the total number of movie matches, not only the ones shown inline.
 */
package com.cyvilix.v3.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.cyvilix.v3.R
import com.cyvilix.v3.data.local.VodStreamWithCategory

internal class MovieSectionHeader(
    private val movieResults: List<VodStreamWithCategory>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SectionHeader(stringResource(R.string.screen_movies), movieResults.size, Icons.Default.Movie)
    }
}
