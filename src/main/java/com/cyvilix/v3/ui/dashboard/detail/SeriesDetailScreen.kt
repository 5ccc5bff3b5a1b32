/*
 * Shows one series from the local database and, on its first visit, fills in its seasons and
 * episodes from the panel. The stored series, its seasons and its favorite flag are observed as
 * flows. A launched effect fetches series info only when the stored series exists and its seasons
 * are not yet loaded, turns the answer into rows with seriesInfoRows and saves them, and the
 * observed flows then redraw the screen. The selected season drives a second flow of episodes. The
 * body shows a loading text until the series row arrives, then the header, the watch button, and
 * either a status line or the season chips and episode list.
 */
package com.cyvilix.v3.ui.dashboard.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.cyvilix.v3.R
import com.cyvilix.v3.data.SeriesRepository
import com.cyvilix.v3.data.XtreamApiClientFactory
import com.cyvilix.v3.data.local.EpisodeEntity
import com.cyvilix.v3.ui.LocalPlaylistContentStore
import com.cyvilix.v3.ui.design.components.IzButton
import com.cyvilix.v3.ui.design.tokens.IzColor
import com.cyvilix.v3.ui.design.tokens.IzGradient
import com.cyvilix.v3.ui.design.tokens.IzSpacing
import com.cyvilix.v3.ui.design.tokens.IzType
import com.cyvilix.v3.ui.localFavoriteRepository
import com.cyvilix.v3.ui.localPlaylistRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

/**
 * One series: its info, a favorite star, and its seasons and episodes. These are read once from
 * the panel (get_series_info) and kept in the database; later visits show the stored rows.
 */
@Composable
fun SeriesDetailScreen(
    playlistId: String,
    seriesId: Int,
    onBack: () -> Unit,
    onEpisodeSelected: (String) -> Unit,
) {
    val store = LocalPlaylistContentStore.current
    val playlists = localPlaylistRepository.current
    val favorites = localFavoriteRepository.current
    // The repository is rebuilt only when the content store changes, so the flows remembered below
    // stay tied to one database.
    val repository = remember(store) { SeriesRepository(store.database) }
    val scope = rememberCoroutineScope()

    // Keyed remember creates each flow once per series and playlist instead of on every
    // recomposition; series starts as null, which the body treats as still loading.
    val series by remember(seriesId, playlistId) { repository.observeSeries(seriesId, playlistId) }.collectAsState(null)
    val seasons by remember(seriesId, playlistId) { repository.observeSeasons(seriesId, playlistId) }.collectAsState(emptyList())
    // The State object itself, not its value, is handed to the top bar, which reads it there.
    val isFavorite = remember(favorites, seriesId, playlistId) {
        favorites.observeIsFavorite(seriesId, playlistId, "series")
    }.collectAsState(false)

    // Saving the panel's answer marks the series' seasons as loaded, which ends the loading state.
    var failed by remember(seriesId, playlistId) { mutableStateOf(false) }
    // Runs once per seriesId and playlistId pair; recompositions do not repeat the fetch.
    LaunchedEffect(seriesId, playlistId) {
        // Without a stored series row nothing is fetched, and the screen stays on its loading
        // text.
        val current = repository.observeSeries(seriesId, playlistId).first() ?: return@LaunchedEffect
        // Already loaded seasons are served from the database without a network call.
        if (current.seasonsLoaded) return@LaunchedEffect
        try {
            // A missing playlist throws IllegalStateException here, which the generic catch below
            // turns into the failed message.
            val playlist = checkNotNull(playlists.find(playlistId)) { "playlist $playlistId not found" }
            val (seasonRows, episodeRows) = seriesInfoRows(current, XtreamApiClientFactory(playlist).getSeriesInfo(seriesId))
            repository.saveSeriesInfo(current, seasonRows, episodeRows)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the screen stops the fetch instead of
            // showing it as a failure.
            throw e
        } catch (e: Exception) {
            // Any other error only sets the flag; the effect is keyed, so it does not try again
            // until the keys change.
            failed = true
        }
    }

    // Saveable and keyed on seriesId, so the chosen season survives configuration changes but
    // resets for another series; null means no explicit choice.
    var selectedSeasonId by rememberSaveable(seriesId) { mutableStateOf<String?>(null) }
    // Falls back to the first season when nothing was chosen or the saved id is no longer listed,
    // e.g. selectedSeasonId null and seasons [s1, s2] give s1.
    val selected = seasons.firstOrNull { it.id == selectedSeasonId } ?: seasons.firstOrNull()
    // Keyed on the selected season id, so switching chips starts a new episode flow. The initial
    // null means the episodes have not arrived yet, which is kept apart from an empty list; with
    // no season at all an empty-list flow is used.
    val episodes by remember(selected?.id) {
        selected?.let { repository.observeEpisodes(it.id) } ?: flowOf(emptyList())
    }.collectAsState(null as List<EpisodeEntity>?)

    Scaffold(topBar = { SeriesTopBarContent(onBack, scope, favorites, seriesId, playlistId, isFavorite)() }) { padding ->
        val info = series
        // Null until the series flow first emits a row.
        if (info == null) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.detail_loading_series), color = IzColor.textSecondary)
            }
            return@Scaffold
        }
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(IzSpacing.md),
            verticalArrangement = Arrangement.spacedBy(IzSpacing.xs),
        ) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(IzSpacing.md)) {
                    // A blank cover is turned into null, so only the placeholder gradient shows.
                    AsyncImage(
                        model = info.cover?.ifBlank { null },
                        contentDescription = null,
                        modifier = Modifier.width(120.dp).aspectRatio(2f / 3f).background(IzGradient.surfacePlaceholder),
                        contentScale = ContentScale.Crop,
                    )
                    Column(verticalArrangement = Arrangement.spacedBy(IzSpacing.xxs)) {
                        Text(info.name, style = IzType.subtitle, color = IzColor.textPrimary)
                        // Genre and starred rating are joined with " · " and blanks dropped, e.g.
                        // genre "Drama" and rating "7.5" give "Drama · ★ 7.5"; with neither there
                        // is no line.
                        listOfNotNull(info.genre, info.rating?.let { "★ $it" }).filter { it.isNotBlank() }.joinToString(" · ")
                            .ifEmpty { null }?.let { Text(it, style = IzType.body, color = IzColor.textSecondary) }
                        info.director?.ifBlank { null }?.let {
                            Text("${stringResource(R.string.detail_director)}: $it", style = IzType.description, color = IzColor.textSecondary)
                        }
                        info.plot?.ifBlank { null }?.let { Text(it, style = IzType.description, color = IzColor.textSecondary) }
                    }
                }
            }
            item {
                IzButton(
                    text = stringResource(R.string.detail_watch),
                    onClick = { seasons.firstOrNull()?.let { scope.launch { PlayFirstEpisodeAction(repository, it, onEpisodeSelected).run() } } },
                    icon = Icons.Filled.PlayArrow,
                    enabled = seasons.isNotEmpty(),
                )
            }
            // Order matters: listed seasons always win, then a failed fetch, then a fetch still
            // pending, and only a loaded series with no seasons reads as empty.
            val status = when {
                seasons.isNotEmpty() -> null
                failed -> R.string.detail_seasons_failed
                !info.seasonsLoaded -> R.string.detail_seasons_loading
                else -> R.string.detail_no_seasons
            }
            if (status != null) {
                item { Text(stringResource(status), color = IzColor.textSecondary) }
                // Stops adding items, so neither the chips nor the episode list appear under a
                // status line.
                return@LazyColumn
            }
            item {
                // Chips scroll sideways; a click stores that season's id in the saved selection.
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(IzSpacing.xs)) {
                    seasons.forEach { season ->
                        FilterChip(
                            selected = season.id == selected?.id,
                            onClick = { selectedSeasonId = season.id },
                            label = { Text(season.name ?: season.seasonNumber.toString()) },
                        )
                    }
                }
            }
            // While the episode flow has not emitted, nothing shows below the chips, not even the
            // count line.
            val list = episodes ?: return@LazyColumn
            item {
                Text(
                    if (list.isEmpty()) stringResource(R.string.detail_no_episodes)
                    else stringResource(R.string.detail_episode_count_format, list.size),
                    style = IzType.caption,
                    color = IzColor.textSecondary,
                )
            }
            // Rows are keyed by episode id, which is also what onEpisodeSelected receives; an
            // untitled episode shows the default label and its number, trimmed when the number is
            // missing.
            items(list, key = { it.id }) { episode ->
                ListItem(
                    headlineContent = {
                        Text(episode.title?.ifBlank { null } ?: "${stringResource(R.string.detail_episode_default)} ${episode.episodeNum ?: ""}".trim())
                    },
                    supportingContent = episode.duration?.let { { Text(it) } },
                    modifier = Modifier.clickable { onEpisodeSelected(episode.id) },
                )
            }
        }
    }
}
