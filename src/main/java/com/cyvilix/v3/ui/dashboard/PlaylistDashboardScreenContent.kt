/*
 * Lays out the playlist dashboard: a sidebar on non-mobile screens, then a Scaffold with app bars,
 * sync progress, mobile navigation and the tab body, and a category picker sheet above them. The
 * class gathers every state holder and callback once, and its invoke() composable hands them on to
 * the helper composables of this package. The pager's current page decides which sidebar item is
 * lit, and sidebar clicks move the pager back through a matching key-to-index table. Picker state
 * flows through pickerType: a non-null value shows the sheet, dismissing clears it, and a chosen
 * category goes to PlaylistDashboardPickerSelection inside a coroutine.
 */
package com.cyvilix.v3.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.cyvilix.v3.R
import com.cyvilix.v3.data.PlaylistContentStore
import com.cyvilix.v3.data.local.CategoryEntity
import com.cyvilix.v3.data.local.LiveStreamWithCategory
import com.cyvilix.v3.data.local.SeriesWithCategory
import com.cyvilix.v3.data.local.VodStreamWithCategory
import com.cyvilix.v3.model.Playlist
import com.cyvilix.v3.ui.design.components.IzNavDestination
import com.cyvilix.v3.ui.design.components.IzSidebar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Fields hold the caller's State and MutableState objects, not their values, so the caller keeps
 * ownership; this class only reads them during composition or writes them from callbacks, and the
 * caller must keep them stable across recompositions.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal class PlaylistDashboardScreenContent(
    private val isMobile: Boolean,
    private val pagerState: PagerState,
    private val onOpenFavorites: (String) -> Unit,
    private val scope: CoroutineScope,
    private val playlistId: String,
    private val pickerSheetState: SheetState,
    private val liveZapCategoryId: MutableState<String?>,
    private val onOpenVodCategory: (String) -> Unit,
    private val onOpenSeriesCategory: (String) -> Unit,
    private val livePlayerFullscreen: MutableState<Boolean>,
    private val clock: MutableState<String>,
    private val onOpenSearch: () -> Unit,
    private val onOpenProfiles: () -> Unit,
    private val onBack: () -> Unit,
    private val playlist: MutableState<Playlist?>,
    private val store: PlaylistContentStore,
    private val pickerType: MutableState<String?>,
    private val isLoading: State<Boolean>,
    private val loadError: State<String?>,
    private val liveCats: State<List<CategoryEntity>>,
    private val vodCats: State<List<CategoryEntity>>,
    private val seriesCats: State<List<CategoryEntity>>,
    private val loadingMessage: State<String?>,
    private val onPlayLive: (streamId: Int) -> Unit,
    private val onOpenMovie: (movieId: Int) -> Unit,
    private val onResumeEpisode: (episodeId: String) -> Unit,
    private val onOpenSeries: (seriesId: Int) -> Unit,
    private val appVersion: String,
    private val onOpenDownloads: () -> Unit,
    private val onOpenHistory: () -> Unit,
    private val liveByCategory: State<Map<String, List<LiveStreamWithCategory>>>,
    private val vodByCategory: State<Map<String, List<VodStreamWithCategory>>>,
    private val streamsLoaded: State<Boolean>,
    private val seriesByCategory: State<Map<String, List<SeriesWithCategory>>>,
    private val homeVisualReady: MutableState<Boolean>,
    private val mostWatchedMovieId: MutableState<Int?>,
) {
    // As an operator invoke, an instance is drawn by calling it like a function; because each
    // State is read inside this body, a change to any of them recomposes the part that read it.
    @Composable
    operator fun invoke() {
            // Наружный Row разбивает экран на область сайдбара (слева) и область контента
            // (справа). Занимает весь экран как на телефоне так и на ТВ.
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Боковой сайдбар показывается не на телефоне.
                // В полноэкранном плеере Live сайдбар скрыт.
                if (!isMobile && !livePlayerFullscreen.value) {
                    // Карта «текущая вкладка → ключ навбара». Избранное — отдельный
                    // экран, поэтому его пункт никогда не выделен.
                    val navKey = when (pagerState.currentPage) {
                        // Pages 0 to 5 map to nav keys, and any other page index falls back to
                        // "search" so something is always selected. This table must stay the
                        // inverse of the key-to-index table in onSelect, or tapping one item would
                        // light another.
                        0 -> "live"
                        1 -> "movies"
                        2 -> "series"
                        3 -> "settings"
                        4 -> "search"
                        5 -> "home"
                        else -> "search"
                    }
                    // Reading clock.value here makes the sidebar recompose whenever the clock
                    // string changes.
                    val currentTime = clock.value
                    // For favorites, pages 0 to 2 pass through tabTypeFor, while settings, search
                    // and home (pages 3 to 5) open favorites as "live"; for example, on page 5 a
                    // favorites tap calls onOpenFavorites("live").
                    IzSidebar(
                        topItems = listOf(
                            IzNavDestination("home", stringResource(R.string.screen_home), Icons.Default.Home),
                            IzNavDestination("favorites", stringResource(R.string.screen_favorites), Icons.Default.Favorite),
                            IzNavDestination("live", stringResource(R.string.screen_live_tv), Icons.Default.LiveTv),
                            IzNavDestination("movies", stringResource(R.string.screen_movies), Icons.Default.Movie),
                            IzNavDestination("series", stringResource(R.string.screen_series), Icons.Default.Tv),
                        ),
                        selected = navKey,
                        onSelect = { key ->
                            if (key == "favorites") {
                                // Избранное — отдельный экран. Открываем его сразу для
                                // вкладки, которая сейчас на экране (индекс → тип).
                                onOpenFavorites(if (pagerState.currentPage < 3) tabTypeFor(pagerState.currentPage) else "live")
                            } else {
                                // Inverse of the navKey table: "home" goes to page 5 and "movies"
                                // to page 1, for example, while "search" and any unknown key land
                                // on page 4.
                                val idx = when (key) {
                                    "home" -> 5
                                    "live" -> 0
                                    "movies" -> 1
                                    "series" -> 2
                                    "settings" -> 3
                                    else -> 4
                                }
                                // The page change runs in a coroutine on scope because onSelect is
                                // a plain callback; the sidebar highlight follows once
                                // pagerState.currentPage changes.
                                scope.launch { animateToTab(pagerState, idx) }
                            }
                        },
                        bottomItems = listOf(
                            IzNavDestination("settings", stringResource(R.string.screen_settings), Icons.Default.Settings),
                            IzNavDestination("search", stringResource(R.string.screen_search), Icons.Default.Search),
                        ),
                        clock = currentTime,
                    )
                }

                // Правая часть экрана: шапка, нижняя панель и контент.
                Scaffold(
                    topBar = {
                        Column {
                            // The app bars share pagerState, playlist, store and pickerType with
                            // the body and the picker sheet below, so all of them work on the same
                            // state.
                            PlaylistDashboardAppBars(
                                isMobile, pagerState, livePlayerFullscreen, onOpenSearch, onOpenProfiles, onBack,
                                onOpenFavorites, playlist, scope, store, pickerType, isLoading,
                            )
                            // Reading loadingMessage.value here re-renders the progress bar for
                            // each new sync message.
                            SyncProgressBar(loadingMessage.value)
                        }
                    },
                    bottomBar = { with(PlaylistDashboardContent) { MobileNavigationBar(isMobile, livePlayerFullscreen, pagerState, scope) } },
                ) { contentPadding ->
                    PlaylistDashboardBody( playlist, scope, store, pagerState, loadError,
                        liveCats, vodCats, seriesCats, isLoading, loadingMessage, isMobile, playlistId,
                        onOpenSearch, onPlayLive, liveZapCategoryId, livePlayerFullscreen,
                        onOpenMovie, onOpenVodCategory, onResumeEpisode, onOpenSeries, onOpenSeriesCategory,
                        appVersion, onOpenDownloads, onOpenHistory, onOpenProfiles,
                        liveByCategory, pickerType, vodByCategory, streamsLoaded,
                        seriesByCategory, homeVisualReady, mostWatchedMovieId,
                    )(contentPadding)
                }

                // ── Category picker sheet ─────────────────────────────────────────
                // Лист выбора категории для текущего типа (live/vod/series).
                // Количество элементов в категории — по размеру списков потоков.
                val curPickerType = pickerType.value
                // Copying pickerType.value into a local val lets the null check smart-cast, and it
                // fixes the type the selection coroutine will use even if pickerType changes
                // before that coroutine runs.
                if (curPickerType != null) {
                    // Any type other than "live" or "vod" uses the series lists. Counts are list
                    // sizes per category key: a live map of "7" to three streams gives "7" to 3,
                    // and categories with no streams get no entry.
                    val (rawCats, countByCat) = when (curPickerType) {
                        "live" -> liveCats.value to liveByCategory.value.mapValues { it.value.size }
                        "vod" -> vodCats.value to vodByCategory.value.mapValues { it.value.size }
                        else -> seriesCats.value to seriesByCategory.value.mapValues { it.value.size }
                    }
                    // The sheet stays composed only while pickerType is non-null; onDismiss clears
                    // it, which removes the sheet on the next recomposition.
                    CategoryPickerSheet(
                        currentPickerTitle = pickerTitleFor(curPickerType),
                        playlistId = playlistId,
                        currentPickerType = curPickerType,
                        rawCats = rawCats,
                        countByCat = countByCat,
                        pickerSheetState = pickerSheetState,
                        onCategorySelected = { catId ->
                            scope.launch {
                                // A new selection object is built for each tap with the captured
                                // type and category id, plus the sheet state and both
                                // MutableStates, so it can update the picker and the zap category
                                // from inside the coroutine.
                                PlaylistDashboardPickerSelection(
                                    pickerSheetState,
                                    curPickerType,
                                    catId,
                                    onOpenVodCategory,
                                    onOpenSeriesCategory,
                                    pickerType,
                                    liveZapCategoryId,
                                ).run()
                            }
                        },
                        onDismiss = { pickerType.value = null },
                    )
                }
            }
    }
}
