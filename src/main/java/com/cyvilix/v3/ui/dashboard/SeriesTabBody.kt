package com.cyvilix.v3.ui.dashboard

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyvilix.v3.data.local.CategoryEntity
import com.cyvilix.v3.data.local.SeriesWithCategory

/** Series tab: phone header, continue watching (series), then one shelf of covers per category. */
@Composable
fun SeriesTabBody(
    playlistId: String,
    categories: List<CategoryEntity>,
    byCategory: Map<String, List<SeriesWithCategory>>,
    isLoading: Boolean,
    onOpenSeries: (Int) -> Unit,
    onOpenCategory: (String) -> Unit,
    onOpenMovie: (Int) -> Unit,
    onOpenEpisode: (String) -> Unit,
    onPlayLive: (Int) -> Unit,
    onOpenSearch: () -> Unit,
    onPickPlaylist: () -> Unit,
) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        item { SeriesTabHeaderItem(onOpenSearch, onPickPlaylist)(this) }
        item { SeriesTabContinueWatchingItem(playlistId, onOpenMovie, onOpenEpisode, onPlayLive)(this) }
        items(
            count = categories.size,
            key = ItemKey({ (it as CategoryEntity).id }, categories),
        ) { index ->
            CategoryItemContent(categories, byCategory, isLoading, onOpenCategory, onOpenSeries)(this, index)
        }
    }
}
