package com.cyvilix.v3.ui.dashboard.category

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cyvilix.v3.R
import com.cyvilix.v3.ui.LocalPlaylistContentStore
import com.cyvilix.v3.ui.dashboard.ImageKind
import com.cyvilix.v3.ui.dashboard.PosterCard

/** One movie category from the shared content store as a searchable poster grid. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MovieCategoryDetailScreen(
    playlistId: String,
    categoryId: String,
    onBack: () -> Unit,
    onMovieSelected: (Int) -> Unit,
) {
    val store = LocalPlaylistContentStore.current
    val categories by store.vodCategories.collectAsStateWithLifecycle()
    val moviesByCategory by store.vodStreamsByCategoryId.collectAsStateWithLifecycle()
    val categoryName = categories.firstOrNull { it.id == categoryId }?.name ?: "Kategori"
    val movies = moviesByCategory[categoryId].orEmpty()

    var query by remember { mutableStateOf("") }
    val filtered = remember(movies, query) { filterByQuery(movies, query) { it.stream.name } }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(categoryName, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = onBack, content = MovieCategoryDetailScreenComposables.backIcon)
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            CategorySearchField(query = query, onQueryChange = { query = it }, placeholder = "Film ara")
            CategoryGrid(
                items = filtered,
                minCellWidth = 110.dp,
                key = { it.id },
                emptyIcon = if (query.isBlank()) Icons.Default.Movie else Icons.Default.Search,
                emptyMessage = stringResource(
                    if (query.isBlank()) R.string.empty_category_no_movies
                    else R.string.empty_category_search_no_movies,
                ),
            ) { movie ->
                PosterCard(movie.stream.name, movie.stream.streamIcon, ImageKind.Movie, { onMovieSelected(movie.stream.streamId) })
            }
        }
    }
}
