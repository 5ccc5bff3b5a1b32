package com.cyvilix.v3.ui.dashboard

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyvilix.v3.data.local.CategoryEntity
import com.cyvilix.v3.data.local.VodStreamWithCategory

/**
 * Movies tab: phone header, continue watching (movies), recently added, then one shelf of posters
 * per category.
 */
@Composable
fun MoviesTabBody(
    playlistId: String,
    categories: List<CategoryEntity>,
    byCategory: Map<String, List<VodStreamWithCategory>>,
    isLoading: Boolean,
    onPlayMovie: (Int) -> Unit,
    onOpenCategory: (String) -> Unit,
    onOpenMovie: (Int) -> Unit,
    onOpenEpisode: (String) -> Unit,
    onPlayLive: (Int) -> Unit,
    onOpenSearch: () -> Unit,
    onPickPlaylist: () -> Unit,
) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        item { MoviesMobileHeaderItem(onOpenSearch, onPickPlaylist)(this) }
        item { MoviesContinueWatchingItem(playlistId, onPlayMovie, onOpenEpisode, onPlayLive)(this) }
        item { MoviesRecentlyAddedItem(playlistId, onOpenMovie)(this) }
        items(
            count = categories.size,
            key = MoviesTabBodyKey({ (it as CategoryEntity).id }, categories),
            contentType = MoviesTabBodyNullContentType(),
        ) { index ->
            val category = categories[index]
            val movies = byCategory[category.id].orEmpty()
            CategoryShelf(
                title = category.name,
                totalCount = movies.size,
                isLoading = isLoading,
                onOpenAll = remember(onOpenCategory, category) { CategoryClickAction(onOpenCategory, category) },
            ) {
                MovieRow(movies, onOpenMovie)()
            }
        }
    }
}
