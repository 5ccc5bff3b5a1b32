package com.cyvilix.v3.ui.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBarItemColors
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyvilix.v3.R
import com.cyvilix.v3.data.PlaylistContentStore
import com.cyvilix.v3.data.local.CategoryEntity
import com.cyvilix.v3.model.Playlist
import com.cyvilix.v3.model.PlaylistKind
import com.cyvilix.v3.networking.HomeRankingClient
import com.cyvilix.v3.ui.LocalPlaylistContentStore
import com.cyvilix.v3.ui.design.components.IzLogo
import com.cyvilix.v3.ui.design.tokens.IzColor
import com.cyvilix.v3.ui.design.tokens.IzSpacing
import com.cyvilix.v3.ui.design.tokens.IzType
import com.cyvilix.v3.ui.localPlaylistRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.delay

/** Top-bar titles by pager page: 0 live, 1 movies, 2 series, 3 settings, 4 search, 5 home, 6 favourites. */
internal val TAB_TITLE_IDS = listOf(
    R.string.screen_live_tv,
    R.string.screen_movies,
    R.string.screen_series,
    R.string.screen_settings,
    R.string.screen_search,
    R.string.screen_home,
    R.string.screen_favorites,
)

/** Content type of pages 0 to 2, as the picker and the favourites route name it. */
internal fun tabTypeFor(page: Int): String = when (page) {
    0 -> "live"
    1 -> "vod"
    else -> "series"
}

@Composable
internal fun pickerTitleFor(pickerType: String): String = stringResource(
    when (pickerType) {
        "live" -> R.string.picker_live_categories
        "vod" -> R.string.picker_vod_categories
        else -> R.string.picker_series_categories
    },
)

internal suspend fun animateToTab(pagerState: PagerState, page: Int) {
    pagerState.animateScrollToPage(page)
}

/**
 * Publishes the playlist from the database. An Xtream playlist with no rows yet is downloaded first,
 * each step shown as the loading message; a failed download is shown as the load error.
 */
internal suspend fun loadPlaylistContent(store: PlaylistContentStore, playlist: Playlist) {
    loadPlaylistAction(store, playlist)
    val empty = store.liveCategories.value.isEmpty() && store.vodCategories.value.isEmpty() && store.seriesCategories.value.isEmpty()
    if (empty && store.loadError.value == null && playlist.kind == PlaylistKind.XTREAM) {
        store.refresh(playlist)
    }
}

/**
 * The Xtream dashboard: a seven-page pager (0 live, 1 movies, 2 series, 3 settings, 4 search, 5
 * home, 6 favourites) over the content store's flows, opening on home, with a sidebar on wide
 * screens and top and bottom bars on phones.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaylistDashboardScreen(
    playlistId: String,
    onBack: () -> Unit,
    onMovieClick: (Int) -> Unit,
    onSeriesClick: (Int) -> Unit,
    onLiveCategoryClick: (String) -> Unit,
    onVodCategoryClick: (String) -> Unit,
    onSeriesCategoryClick: (String) -> Unit,
    onFavoritesClick: (String) -> Unit,
    onPlayerLiveClick: (Int) -> Unit,
    appVersion: String,
    onDownloadsClick: () -> Unit,
    onHistoryClick: () -> Unit,
    onSearchClick: () -> Unit,
    onPlayerSeriesClick: (String) -> Unit,
    onAccountClick: () -> Unit,
) {
    val store = LocalPlaylistContentStore.current
    val playlistRepository = localPlaylistRepository.current
    val isMobile = LocalConfiguration.current.screenWidthDp < 600
    val pagerState = rememberPagerState(initialPage = 5) { 7 }
    // A failed refresh is shown as the load error instead of ending the app.
    val scope = rememberCoroutineScope {
        CoroutineExceptionHandler { _, e -> store._loadError.value = e.message ?: e.toString() }
    }
    val pickerSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val playlist = remember(playlistId) { mutableStateOf<Playlist?>(null) }
    val liveZapCategoryId = rememberSaveable(playlistId) { mutableStateOf<String?>(null) }
    val livePlayerFullscreen = remember { mutableStateOf(false) }
    val pickerType = remember { mutableStateOf<String?>(null) }
    val homeVisualReady = remember(playlistId) { mutableStateOf(false) }
    val mostWatchedMovieId = remember(playlistId) { mutableStateOf<Int?>(null) }
    // The hero shows the signed home ranking's most-watched movie; without one it keeps its own pick.
    LaunchedEffect(playlistId) { mostWatchedMovieId.value = HomeRankingClient.mostWatchedMovieId() }
    val clock = remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        val format = SimpleDateFormat("HH:mm", Locale.getDefault())
        while (true) {
            clock.value = format.format(Date())
            delay(30_000)
        }
    }
    val streamsLoaded = store.streamsLoaded.collectAsState()
    LaunchedEffect(playlistId) {
        val found = playlistRepository.find(playlistId) ?: return@LaunchedEffect
        playlist.value = found
        loadPlaylistContent(store, found)
    }
    // The phone home waits for the catalogue before it draws.
    LaunchedEffect(streamsLoaded.value) { if (streamsLoaded.value) homeVisualReady.value = true }

    PlaylistDashboardScreenContent(
        isMobile = isMobile,
        pagerState = pagerState,
        onOpenFavorites = onFavoritesClick,
        scope = scope,
        playlistId = playlistId,
        pickerSheetState = pickerSheetState,
        liveZapCategoryId = liveZapCategoryId,
        onOpenVodCategory = onVodCategoryClick,
        onOpenSeriesCategory = onSeriesCategoryClick,
        livePlayerFullscreen = livePlayerFullscreen,
        clock = clock,
        onOpenSearch = onSearchClick,
        onOpenProfiles = onAccountClick,
        onBack = onBack,
        playlist = playlist,
        store = store,
        pickerType = pickerType,
        isLoading = store.isLoading.collectAsState(),
        loadError = store.loadError.collectAsState(),
        liveCats = store.liveCategories.collectAsState(),
        vodCats = store.vodCategories.collectAsState(),
        seriesCats = store.seriesCategories.collectAsState(),
        loadingMessage = store.loadingMessage.collectAsState(),
        onPlayLive = onPlayerLiveClick,
        onOpenMovie = onMovieClick,
        onResumeEpisode = onPlayerSeriesClick,
        onOpenSeries = onSeriesClick,
        appVersion = appVersion,
        onOpenDownloads = onDownloadsClick,
        onOpenHistory = onHistoryClick,
        liveByCategory = store.liveStreamsByCategoryId.collectAsState(),
        vodByCategory = store.vodStreamsByCategoryId.collectAsState(),
        streamsLoaded = streamsLoaded,
        seriesByCategory = store.seriesItemsByCategoryId.collectAsState(),
        homeVisualReady = homeVisualReady,
        mostWatchedMovieId = mostWatchedMovieId,
    )()
}

/** Receiver of the dashboard's phone bars. */
object PlaylistDashboardContent

/** Phone top bar: logo, search and account. */
@Composable
internal fun MobileTopContent(onOpenSearch: () -> Unit, onOpenProfiles: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = IzSpacing.md, vertical = IzSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IzLogo(height = 32.dp)
        Spacer(Modifier.weight(1f))
        IconButton(onOpenSearch) { Icon(Icons.Default.Search, stringResource(R.string.common_search), tint = Color.White) }
        IconButton(onOpenProfiles) { Icon(Icons.Default.AccountCircle, null, tint = Color.White) }
    }
}

@Composable
internal fun mobileNavigationColors(selectedColor: Color): NavigationBarItemColors = NavigationBarItemDefaults.colors(
    selectedIconColor = selectedColor,
    selectedTextColor = selectedColor,
    indicatorColor = Color.Transparent,
    unselectedIconColor = IzColor.muted,
    unselectedTextColor = IzColor.muted,
)

/** Progress of a catalogue download under the top bar; nothing while [message] is null. */
@Composable
internal fun SyncProgressBar(message: String?) {
    if (message == null) return
    Column(Modifier.fillMaxWidth().background(IzColor.backgroundDeep)) {
        LinearProgressIndicator(Modifier.fillMaxWidth(), color = IzColor.primary)
        Text(message, color = IzColor.textSecondary, style = IzType.caption, modifier = Modifier.padding(IzSpacing.xxs))
    }
}

@Composable
fun LoadingState(modifier: Modifier = Modifier, message: String? = null) {
    Column(
        modifier = modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        CircularProgressIndicator(color = IzColor.primary)
        Spacer(Modifier.height(IzSpacing.md))
        Text(message ?: stringResource(R.string.common_loading), color = IzColor.textSecondary, style = IzType.body)
    }
}

@Composable
fun ErrorState(modifier: Modifier = Modifier, message: String, onRetry: () -> Unit) {
    Column(
        modifier = modifier.fillMaxSize().padding(IzSpacing.lg),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(stringResource(R.string.error_generic), color = IzColor.textPrimary, style = IzType.subtitle)
        Spacer(Modifier.height(IzSpacing.xs))
        Text(message, color = IzColor.error, style = IzType.body)
        Spacer(Modifier.height(IzSpacing.md))
        Button(onClick = onRetry) { Text(stringResource(R.string.common_retry)) }
    }
}

/** Categories of one content type with their item counts; a tap picks the category. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CategoryPickerSheet(
    currentPickerTitle: String,
    playlistId: String,
    currentPickerType: String,
    rawCats: List<CategoryEntity>,
    countByCat: Map<String, Int>,
    pickerSheetState: SheetState,
    onCategorySelected: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val entries = remember(rawCats, countByCat) { rawCats.map { Entry(it.id, it.name, countByCat[it.id] ?: -1) } }
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = pickerSheetState, containerColor = IzColor.surface) {
        Text(currentPickerTitle, color = IzColor.textPrimary, style = IzType.subtitle, modifier = Modifier.padding(IzSpacing.md))
        LazyColumn(Modifier.fillMaxWidth()) {
            items(entries, key = { it.id }) { entry ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onCategorySelected(entry.id) }
                        .padding(horizontal = IzSpacing.md, vertical = IzSpacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(entry.name, color = IzColor.textPrimary, style = IzType.body, modifier = Modifier.weight(1f))
                    // A category missing from the counts shows no number.
                    if (entry.count >= 0) Text(entry.count.toString(), color = IzColor.muted, style = IzType.caption)
                }
            }
        }
    }
}
