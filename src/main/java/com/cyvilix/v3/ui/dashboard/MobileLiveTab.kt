package com.cyvilix.v3.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyvilix.v3.data.local.CategoryEntity
import com.cyvilix.v3.data.local.LiveStreamWithCategory
import com.cyvilix.v3.ui.localFavoriteRepository
import java.util.HashSet

/**
 * Live tab on phones: the chosen category's channels (the first category until one is picked) as
 * rows with a favourite heart; a tap plays the channel.
 */
@Composable
fun MobileLiveTab(
    playlistId: String,
    categories: List<CategoryEntity>,
    byCategory: Map<String, List<LiveStreamWithCategory>>,
    selectedCategoryId: String?,
    onOpenSearch: () -> Unit,
    onOpenCategories: () -> Unit,
    onPlayChannel: (Int) -> Unit,
) {
    val favoriteRepository = localFavoriteRepository.current
    val scope = rememberCoroutineScope()
    val category = categories.firstOrNull { it.id == selectedCategoryId } ?: categories.firstOrNull()
    val channels = category?.let { byCategory[it.id] }.orEmpty()
    val favorites by remember(playlistId) { favoriteRepository.observeIds(playlistId, "live") }
        .collectAsState(initial = emptySet())
    val favoriteIds = remember(favorites) { favorites.mapTo(HashSet()) { it.toString() } }
    val onPlay = remember(onPlayChannel) { { ch: LiveStreamWithCategory -> onPlayChannel(ch.stream.streamId) } }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { MobileCatalogHeader(category?.name ?: "Canais", onOpenSearch, onOpenCategories) }
        items(
            count = channels.size,
            key = LiveChannelKey({ it.id }, channels),
            contentType = LiveChannelContentType(NullContentType, channels),
        ) { index ->
            LiveChannelRowContent(channels, onPlay, scope, favoriteRepository, playlistId, favoriteIds)(this, index)
        }
    }
}
