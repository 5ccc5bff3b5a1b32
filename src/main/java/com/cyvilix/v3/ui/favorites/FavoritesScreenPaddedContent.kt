/*
 * Shows the body of the favorites screen: a type selector above one of three lists, picked by the
 * shared selected state. The caller owns that MutableState and the three State lists, and this
 * composable only reads them, apart from writing the new choice back into selected. Changing that
 * state recomposes the screen, and the when below then swaps the body. Live favorites go to
 * ZappingBody. Movie and series favorites show as adaptive card grids, or as an empty-state
 * message when their list is empty. Card clicks pass only the item id to the caller's callbacks.
 */
package com.cyvilix.v3.ui.favorites

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Tv
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.cyvilix.v3.R
import com.cyvilix.v3.data.local.LiveStreamWithCategory
import com.cyvilix.v3.data.local.SeriesWithCategory
import com.cyvilix.v3.data.local.VodStreamWithCategory
import com.cyvilix.v3.ui.zapping.ZappingBody

@Composable
internal fun FavoritesScreenPaddedContent(
    innerPadding: PaddingValues,
    selected: MutableState<FavoriteType>,
    playlistId: String,
    onPlayLive: (Int) -> Unit,
    vodFavs: State<List<VodStreamWithCategory>>,
    onOpenMovie: (Int) -> Unit,
    seriesFavs: State<List<SeriesWithCategory>>,
    onOpenSeries: (Int) -> Unit,
    liveFavs: State<List<LiveStreamWithCategory>>,
) {
    // The scaffold's inner padding goes on the outer column, so both the selector and the chosen
    // list stay clear of the bars.
    Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
        // Writing straight into selected.value is the only state change here, and it is what
        // switches the branch below.
        FavoriteTypeSegmentedButtons(
            selected = selected.value,
            onSelect = { selected.value = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        )
        when (selected.value) {
            FavoriteType.LIVE -> {
                // The live list gets no empty check here, and the whole list is handed on together
                // with the playlist id and the favorites title.
                ZappingBody(
                    playlistId,
                    stringResource(R.string.screen_favorites),
                    liveFavs.value,
                    onPlayLive,
                )
            }
            FavoriteType.VOD -> {
                if (vodFavs.value.isEmpty()) {
                    EmptyState(Icons.Default.Movie, stringResource(R.string.empty_favorites_vod))
                } else {
                    // Adaptive fits as many columns of at least 110dp as the width allows. For
                    // example, a 360dp width minus 32dp of content padding leaves 328dp, and with
                    // 12dp gaps (328+12)/(110+12) gives 2 columns.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(110.dp),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // The vod_ prefix keeps these keys apart from the series keys. Lazy grid
                        // keys must be unique, so the list must not hold the same id twice.
                        items(
                            count = vodFavs.value.size,
                            key = { index -> "vod_" + vodFavs.value[index].id },
                        ) { index ->
                            val vod = vodFavs.value[index]
                            VodFavoriteCard(item = vod, onClick = { onOpenMovie(vod.id) })
                        }
                    }
                }
            }
            FavoriteType.SERIES -> {
                if (seriesFavs.value.isEmpty()) {
                    EmptyState(Icons.Default.Tv, stringResource(R.string.empty_favorites_series))
                } else {
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(110.dp),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Same layout as the movie grid, with keys prefixed series_ instead.
                        items(
                            count = seriesFavs.value.size,
                            key = { index -> "series_" + seriesFavs.value[index].id },
                        ) { index ->
                            val series = seriesFavs.value[index]
                            SeriesFavoriteCard(item = series, onClick = { onOpenSeries(series.id) })
                        }
                    }
                }
            }
        }
    }
}
