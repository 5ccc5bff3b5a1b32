/*
 * Maps a dashboard pager page index to the composable body shown on that page. The class holds the
 * host's callbacks and Compose state holders. Each render reads the current `.value` of those
 * states, so the page recomposes when the host updates them. Some callbacks write back into the
 * shared MutableState fields: the picker type, the live zap category and the live fullscreen flag.
 * Pages 0 to 6 are live, movies, series, settings, search, home and favorites; any other index
 * renders nothing, since the `when` has no else branch.
 */
package com.cyvilix.v3.ui.dashboard

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.cyvilix.v3.data.local.CategoryEntity
import com.cyvilix.v3.data.local.LiveStreamWithCategory
import com.cyvilix.v3.data.local.SeriesWithCategory
import com.cyvilix.v3.data.local.VodStreamWithCategory
import com.cyvilix.v3.ui.favorites.UnifiedFavoritesBody
import com.cyvilix.v3.ui.search.SearchBody
import com.cyvilix.v3.ui.settings.PlaylistSettingsBody

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Espelha o bloco `content = { page -> ... }` do pager no [PlaylistDashboardScreen].
 * Dados vêm do hosting; esta classe só injeta estados que a UI do conteúdo precisa.
 */
internal class PlaylistDashboardPagerContent(
    private val isMobile: Boolean,
    private val playlistId: String,
    private val onOpenSearch: () -> Unit,
    private val onPlayLive: (Int) -> Unit,
    private val liveZapCategoryId: MutableState<String?>,
    private val livePlayerFullscreen: MutableState<Boolean>,
    private val onOpenMovie: (Int) -> Unit,
    private val onOpenVodCategory: (String) -> Unit,
    private val onResumeEpisode: (String) -> Unit,
    private val onOpenSeries: (Int) -> Unit,
    private val onOpenSeriesCategory: (String) -> Unit,
    private val appVersion: String,
    private val onOpenDownloads: () -> Unit,
    private val onOpenHistory: () -> Unit,
    private val scope: CoroutineScope,
    private val pagerState: PagerState,
    private val onOpenProfiles: () -> Unit,
    private val liveCats: State<List<CategoryEntity>>,
    private val liveByCategory: State<Map<String, List<LiveStreamWithCategory>>>,
    private val pickerType: MutableState<String?>,
    private val vodCats: State<List<CategoryEntity>>,
    private val vodByCategory: State<Map<String, List<VodStreamWithCategory>>>,
    private val streamsLoaded: State<Boolean>,
    private val seriesCats: State<List<CategoryEntity>>,
    private val seriesByCategory: State<Map<String, List<SeriesWithCategory>>>,
    private val homeVisualReady: MutableState<Boolean>,
    private val mostWatchedMovieId: MutableState<Int?>,
) {
    /**
     * Declared as an extension on PagerScope so it can be called from inside the pager's content
     * lambda with the page index. Reading each State's value here subscribes this page to its
     * changes.
     */
    @Composable
    fun PagerScope.invoke(page: Int) {
        when (page) {
            // Live TV splits by form factor. Only the non-mobile body gets callbacks for changing
            // the zap category and toggling fullscreen, so on mobile this class only reads
            // liveZapCategoryId and never writes livePlayerFullscreen.
            0 -> when {
                isMobile -> MobileLiveTab(
                    playlistId,
                    liveCats.value,
                    liveByCategory.value,
                    liveZapCategoryId.value,
                    onOpenSearch,
                    { pickerType.value = "live" },
                    onPlayLive,
                )
                else -> LiveTabBody(
                    playlistId,
                    liveCats.value,
                    liveByCategory.value,
                    liveZapCategoryId.value,
                    onPickPlaylist = { pickerType.value = "live" },
                    onZapCategoryChange = { liveZapCategoryId.value = it },
                    onPlayChannel = onPlayLive,
                    isFullscreen = livePlayerFullscreen.value,
                    onFullscreenChange = { livePlayerFullscreen.value = it },
                )
            }
            // isLoading is the inverse of streamsLoaded, so the tab shows loading until the host
            // reports streams loaded. The same onOpenMovie callback is passed as both onPlayMovie
            // and onOpenMovie, so both lead to the same action. The picker callback tags the
            // request with "vod".
            1 -> MoviesTabBody(
                playlistId = playlistId,
                categories = vodCats.value,
                byCategory = vodByCategory.value,
                isLoading = !streamsLoaded.value,
                onPlayMovie = onOpenMovie,
                onOpenCategory = onOpenVodCategory,
                onOpenMovie = onOpenMovie,
                onOpenEpisode = onResumeEpisode,
                onPlayLive = onPlayLive,
                onOpenSearch = onOpenSearch,
                onPickPlaylist = { pickerType.value = "vod" },
            )
            // Same wiring as the movies page, but with series categories and data, onOpenSeries
            // for items, and "series" as the picker type.
            2 -> SeriesTabBody(
                playlistId = playlistId,
                categories = seriesCats.value,
                byCategory = seriesByCategory.value,
                isLoading = !streamsLoaded.value,
                onOpenSeries = onOpenSeries,
                onOpenCategory = onOpenSeriesCategory,
                onOpenMovie = onOpenMovie,
                onOpenEpisode = onResumeEpisode,
                onPlayLive = onPlayLive,
                onOpenSearch = onOpenSearch,
                onPickPlaylist = { pickerType.value = "series" },
            )
            // Settings gets only the playlist id, the app version string and the downloads and
            // history navigation callbacks; none of the shared state is passed in.
            3 -> PlaylistSettingsBody(
                playlistId = playlistId,
                appVersion = appVersion,
                onOpenDownloads = onOpenDownloads,
                onOpenHistory = onOpenHistory,
                modifier = Modifier.fillMaxSize(),
            )
            // Search receives only the playlist id and the open and play callbacks; it is given
            // none of the category maps.
            4 -> SearchBody(
                playlistId,
                onOpenMovie,
                onOpenSeries,
                onPlayLive,
                modifier = Modifier.fillMaxSize(),
            )
            5 -> {
                // Only on mobile does the home page wait for homeVisualReady and show a loading
                // message meanwhile. On other devices the home body renders at once. This class
                // reads the flag but never sets it.
                if (isMobile && !homeVisualReady.value) {
                    LoadingState(
                        modifier = Modifier.fillMaxSize(),
                        message = "Preparando sua Home...",
                    )
                } else {
                    // onExploreCatalog uses the host scope because animateScrollToPage is a
                    // suspend function. Its target, page 1, is the movies tab in the mapping
                    // above. focusStreamId is null when mostWatchedMovieId holds no value.
                    IzHomeBody(
                        playlistId = playlistId,
                        onOpenMovie = onOpenMovie,
                        onOpenSeries = onOpenSeries,
                        onResumeEpisode = onResumeEpisode,
                        onPlayLive = onPlayLive,
                        onExploreCatalog = { scope.launch { pagerState.animateScrollToPage(1) } },
                        seriesByCategory = seriesByCategory.value,
                        liveByCategory = liveByCategory.value,
                        vodByCategory = vodByCategory.value,
                        focusStreamId = mostWatchedMovieId.value,
                        onHeroAction = onOpenProfiles,
                    )
                }
            }
            // Favorites gets the playlist id plus navigation and search callbacks, but no picker
            // callback and none of the category state.
            6 -> UnifiedFavoritesBody(
                playlistId,
                onOpenMovie,
                onOpenSeries,
                onPlayLive,
                onOpenSearch,
            )
        }
    }
}
