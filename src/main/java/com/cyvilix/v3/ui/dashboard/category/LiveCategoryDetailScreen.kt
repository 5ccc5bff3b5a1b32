/*
 * Shows the live channels of one category from the playlist content store, with a search field
 * that narrows the grid by channel name. The category list and the per-category stream map are
 * collected as lifecycle-aware state, so the screen recomposes when the store emits new values.
 * Typing updates a local query, and the filtered list is recomputed only when the query or the
 * channel list changes. Tapping a card passes that channel's stream id to onPlayChannel, and the
 * back button calls onBack.
 */
package com.cyvilix.v3.ui.dashboard.category

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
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
import com.cyvilix.v3.ui.dashboard.LiveStreamCard
import com.cyvilix.v3.ui.LocalPlaylistContentStore

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LiveCategoryDetailScreen(
    playlistId: String,
    categoryId: String,
    onBack: () -> Unit,
    onPlayChannel: (Int) -> Unit,
) {
    val store = LocalPlaylistContentStore.current
    val categories by store.liveCategories.collectAsStateWithLifecycle()
    val streamsByCategory by store.liveStreamsByCategoryId.collectAsStateWithLifecycle()
    // An id missing from the categories leaves category null, so the title falls back to a fixed
    // label; an id absent from the map gives an empty channel list instead of null, so the grid
    // shows its empty state.
    val category = categories.firstOrNull { it.id == categoryId }
    val channels = streamsByCategory[categoryId].orEmpty()

    var searchText by remember { mutableStateOf("") }
    // Keyed on both inputs, so the filter reruns only when the channels or the query change, not
    // on every recomposition.
    val filtered = remember(channels, searchText) {
        filterByQuery(channels, searchText) { it.stream.name }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(category?.name ?: "Kategori", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            CategorySearchField(
                query = searchText,
                onQueryChange = { searchText = it },
                placeholder = "Kanal ara",
            )
            CategoryGrid(
                items = filtered,
                minCellWidth = 110.dp,
                emptyIcon = if (searchText.isBlank()) Icons.Default.LiveTv else Icons.Default.Search,
                emptyMessage = if (searchText.isBlank()) stringResource(R.string.empty_category_no_live) else stringResource(R.string.empty_category_search_no_live),
                key = { it.id },
            ) { item ->
                val name = item.stream.name
                val icon = item.stream.streamIcon
                // Remembered per item and callback, so the card gets the same lambda across
                // recompositions until either changes.
                val onClick = remember(item, onPlayChannel) {
                    { onPlayChannel(item.stream.streamId) }
                }
                LiveStreamCard(name, icon, onClick)
            }
        }
    }
}
