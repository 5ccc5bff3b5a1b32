/*
 * Shows the series in one playlist category as a searchable poster grid. The category list and the
 * per-category item map come from the store supplied through LocalPlaylistContentStore, and both
 * are collected with lifecycle awareness, so the screen recomposes whenever either one emits. A
 * local query filters items by series name before they reach CategoryGrid, and tapping a poster
 * hands the series id to onOpenSeries.
 */
package com.cyvilix.v3.ui.dashboard.category

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tv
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.cyvilix.v3.R
import com.cyvilix.v3.ui.LocalPlaylistContentStore
import com.cyvilix.v3.ui.dashboard.ImageKind
import com.cyvilix.v3.ui.dashboard.PosterCard

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SeriesCategoryDetailScreen(
    playlistId: String,
    categoryId: String,
    onBack: () -> Unit,
    onOpenSeries: (Int) -> Unit,
) {
    val store = LocalPlaylistContentStore.current
    val categories by store.seriesCategories
        .collectAsStateWithLifecycle()
    val itemsByCategory by store.seriesItemsByCategoryId
        .collectAsStateWithLifecycle()
    // If the id is not among the loaded categories, for example before the list arrives, the title
    // falls back to the fixed "Kategori" label.
    val categoryName = categories.firstOrNull { it.id == categoryId }?.name ?: "Kategori"
    // A category with no entry in the map gives an empty list, so CategoryGrid shows its empty
    // state.
    val items = itemsByCategory[categoryId] ?: emptyList()

    // Held with remember only, so the query survives recomposition but not a configuration change.
    var query by remember { mutableStateOf("") }
    // Keyed on items and query, so filtering runs again only when the store emits a new list or
    // the user types.
    val filtered = remember(items, query) {
        filterByQuery(items, query) { it.series.name }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = categoryName,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                navigationIcon = { IconButton(onClick = onBack) { NavBackGlyph() } },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            CategorySearchField(
                query = query,
                onQueryChange = { query = it },
                placeholder = "Dizi ara",
            )
            // A blank query, including one made only of spaces, means the category itself is empty
            // and shows the TV icon; otherwise the search found no match.
            val emptyIcon = if (query.isBlank()) Icons.Default.Tv else Icons.Default.Search
            val emptyMessage = stringResource(
                if (query.isBlank()) R.string.empty_category_no_series
                else R.string.empty_category_search_no_series,
            )
            // Cells are keyed by the item id, while navigation passes the nested seriesId.
            CategoryGrid(
                items = filtered,
                minCellWidth = 110.dp,
                key = { it.id },
                emptyIcon = emptyIcon,
                emptyMessage = emptyMessage,
            ) { series ->
                PosterCard(
                    title = series.series.name,
                    coverUrl = series.series.cover,
                    kind = ImageKind.Series,
                    onClick = { onOpenSeries(series.series.seriesId) },
                )
            }
        }
    }
}
