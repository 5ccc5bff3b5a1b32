/*
 * Shows the playlist's starred channels, movies and series as one list that the user can filter by
 * kind. Three repository flows are collected for the playlist and merged into UnifiedFavoriteItem
 * values, in the order channels, movies, series. The merged list is then narrowed by the saved
 * filter chip. An empty result shows a message for the current filter and a search button.
 * Otherwise each row opens its item through the callback for its type, and its star launches
 * RemoveUnifiedFavorite in this composable's coroutine scope.
 */
package com.cyvilix.v3.ui.favorites

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyvilix.v3.R
import com.cyvilix.v3.ui.design.components.IzButton
import com.cyvilix.v3.ui.design.tokens.IzColor
import com.cyvilix.v3.ui.localFavoriteRepository
import com.cyvilix.v3.ui.search.ResultRow
import kotlinx.coroutines.launch

/** The unified tab's filter; an item's own type is one of LIVE, VOD and SERIES. */
enum class UnifiedFilter { ALL, LIVE, VOD, SERIES }

/** One starred channel, movie or series as the unified tab lists it. */
data class UnifiedFavoriteItem(
    val id: Int,
    val type: UnifiedFilter,
    val title: String,
    val image: String?,
    val subtitle: String?,
)

/**
 * The dashboard's favourites tab: every starred channel, movie and series of the playlist in one
 * list (channels, then movies, then series, each newest first), filtered by kind. A tap opens the
 * item; its star unstars it.
 */
@Composable
fun UnifiedFavoritesBody(
    playlistId: String,
    onOpenMovie: (Int) -> Unit,
    onOpenSeries: (Int) -> Unit,
    onPlayLive: (Int) -> Unit,
    onOpenSearch: () -> Unit,
    modifier: Modifier = Modifier,
) {
    /**
     * The repository comes from a composition local, so whatever provider encloses this body
     * decides which store is read and written.
     */
    val repository = localFavoriteRepository.current
    val scope = rememberCoroutineScope()
    /**
     * Keying remember on playlistId keeps one flow across recompositions and builds a new one only
     * when the playlist changes. Until a flow first emits, its list is the empty initial value, so
     * the empty state can appear before loading finishes.
     */
    val live by remember(playlistId) { repository.observeLive(playlistId) }.collectAsState(emptyList())
    val vod by remember(playlistId) { repository.observeVod(playlistId) }.collectAsState(emptyList())
    val series by remember(playlistId) { repository.observeSeries(playlistId) }.collectAsState(emptyList())
    /**
     * rememberSaveable keeps the chosen filter across recreation, but keying it on playlistId
     * resets it to ALL when another playlist is shown.
     */
    var filter by rememberSaveable(playlistId) { mutableStateOf(UnifiedFilter.ALL) }
    /**
     * Rebuilt only when one of the three lists changes. Concatenating with + keeps all channels
     * first, then movies, then series. Only LIVE, VOD and SERIES are ever used as an item's type;
     * ALL is never stored.
     */
    val items = remember(live, vod, series) {
        live.map { UnifiedFavoriteItem(it.stream.streamId, UnifiedFilter.LIVE, it.stream.name, it.stream.streamIcon, it.categoryName) } +
            vod.map { UnifiedFavoriteItem(it.stream.streamId, UnifiedFilter.VOD, it.stream.name, it.stream.streamIcon, it.categoryName) } +
            series.map { UnifiedFavoriteItem(it.series.seriesId, UnifiedFilter.SERIES, it.series.name, it.series.cover, it.categoryName) }
    }
    /**
     * Example: with 3 channels and 2 movies starred, VOD shows the 2 movies, SERIES shows nothing
     * and ALL shows all 5.
     */
    val shown = if (filter == UnifiedFilter.ALL) items else items.filter { it.type == filter }

    Column(modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // One chip per enum entry, in declaration order: ALL, LIVE, VOD, SERIES. Tapping the
            // chip that is already selected leaves the filter unchanged.
            UnifiedFilter.entries.forEach { option ->
                FilterChip(
                    selected = filter == option,
                    onClick = { filter = option },
                    label = { Text(stringResource(labelOf(option))) },
                )
            }
        }
        // The list is empty either because nothing is starred, or because the chosen filter
        // matches none of the starred items; the message depends on the filter.
        if (shown.isEmpty()) {
            val message = when (filter) {
                UnifiedFilter.ALL -> R.string.empty_shelf_no_content
                UnifiedFilter.LIVE -> R.string.empty_favorites_live
                UnifiedFilter.VOD -> R.string.empty_favorites_vod
                UnifiedFilter.SERIES -> R.string.empty_favorites_series
            }
            EmptyState(Icons.Default.FavoriteBorder, stringResource(message)) {
                IzButton(stringResource(R.string.common_search), onOpenSearch, icon = Icons.Default.Search)
            }
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                // A channel and a movie can share a numeric id, so the key adds the type, giving
                // for example LIVE_5 and VOD_5. LazyColumn requires keys to be unique within the
                // list.
                items(shown, key = { "${it.type}_${it.id}" }) { item ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) gives the result row all the width the star button leaves
                        // over.
                        Box(Modifier.weight(1f)) {
                            ResultRow(item.title, item.subtitle, item.image, iconOf(item.type)) {
                                // Any type other than VOD or SERIES goes to onPlayLive; in
                                // practice that is LIVE.
                                when (item.type) {
                                    UnifiedFilter.VOD -> onOpenMovie(item.id)
                                    UnifiedFilter.SERIES -> onOpenSeries(item.id)
                                    else -> onPlayLive(item.id)
                                }
                            }
                        }
                        // Builds RemoveUnifiedFavorite from the repository, this item and the
                        // playlist, then invokes it inside a coroutine. The coroutine belongs to
                        // the scope remembered by this body, so it is cancelled if the body leaves
                        // composition.
                        IconButton(onClick = { scope.launch { RemoveUnifiedFavorite(repository, item, playlistId)() } }) {
                            Icon(Icons.Default.Star, stringResource(R.string.detail_favorite_remove), tint = IzColor.warning)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Returns a string resource id for each chip's label. VOD and SERIES reuse the titles of the
 * movies and series screens.
 */
private fun labelOf(filter: UnifiedFilter): Int = when (filter) {
    UnifiedFilter.ALL -> R.string.search_type_all
    UnifiedFilter.LIVE -> R.string.search_type_live
    UnifiedFilter.VOD -> R.string.screen_movies
    UnifiedFilter.SERIES -> R.string.screen_series
}

/**
 * The icon shown beside each row; LIVE, and ALL if it were ever passed, both get the live TV icon.
 */
private fun iconOf(type: UnifiedFilter) = when (type) {
    UnifiedFilter.VOD -> Icons.Default.Movie
    UnifiedFilter.SERIES -> Icons.Default.Tv
    else -> Icons.Default.LiveTv
}
