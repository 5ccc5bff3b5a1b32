/*
 * Shows a playlist's favourite channels, movies and series under a top bar, one kind at a time.
 * The repository's three favourite flows are collected together, and the states are passed with
 * the selection and click handlers to FavoritesScreenPaddedContent, which draws the chosen kind.
 * The type argument only sets the starting tab.
 */
package com.cyvilix.v3.ui.favorites

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.res.stringResource
import com.cyvilix.v3.R
import com.cyvilix.v3.ui.localFavoriteRepository

/**
 * A playlist's starred channels, movies and series, one kind at a time; [type] ("live", "vod",
 * "series") picks the kind shown first.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FavoritesScreen(
    playlistId: String,
    type: String,
    onBack: () -> Unit,
    onMovieClick: (Int) -> Unit,
    onSeriesClick: (Int) -> Unit,
    onPlayerLiveClick: (Int) -> Unit,
) {
    val repository = localFavoriteRepository.current
    // type is matched to an enum name ignoring case, e.g. "series" gives SERIES; an unknown value
    // falls back to VOD. Keyed on type, so a new route type resets the tab, while the choice
    // survives configuration changes.
    val selected = rememberSaveable(type) {
        mutableStateOf(FavoriteType.entries.firstOrNull { it.name.equals(type, ignoreCase = true) } ?: FavoriteType.VOD)
    }
    // All three lists are collected whatever tab is shown, and the flows are created again only
    // when playlistId changes.
    val liveFavs = remember(playlistId) { repository.observeLive(playlistId) }.collectAsState(emptyList())
    val vodFavs = remember(playlistId) { repository.observeVod(playlistId) }.collectAsState(emptyList())
    val seriesFavs = remember(playlistId) { repository.observeSeries(playlistId) }.collectAsState(emptyList())

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.screen_favorites)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.common_back))
                    }
                },
            )
        },
    ) { innerPadding ->
        FavoritesScreenPaddedContent(
            innerPadding, selected, playlistId, onPlayerLiveClick, vodFavs, onMovieClick, seriesFavs, onSeriesClick, liveFavs,
        )
    }
}
