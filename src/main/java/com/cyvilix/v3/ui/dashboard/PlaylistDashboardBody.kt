/*
 * Renders the padded body of the playlist dashboard as a composable function object that takes the
 * scaffold's inner padding. It picks one of three views from shared state holders: an error view,
 * a loading view, or a horizontal tab pager. The error and loading views are used only while the
 * live, VOD and series category lists are all empty. The pager builds a
 * PlaylistDashboardPagerContent for each page and passes it the same State and MutableState
 * holders, not their values, so the pages read and write the state this body reads. Retry
 * relaunches loadPlaylistContent in the given coroutine scope.
 */
package com.cyvilix.v3.ui.dashboard

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.cyvilix.v3.data.PlaylistContentStore
import com.cyvilix.v3.data.local.CategoryEntity
import com.cyvilix.v3.data.local.LiveStreamWithCategory
import com.cyvilix.v3.data.local.SeriesWithCategory
import com.cyvilix.v3.data.local.VodStreamWithCategory
import com.cyvilix.v3.model.Playlist
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Padded content of PlaylistDashboardScreen: an error view or a loading view while no
 * categories are known, otherwise the tab pager.
 */
internal class PlaylistDashboardBody(
    private val playlistState: MutableState<Playlist?>,
    private val scope: CoroutineScope,
    private val store: PlaylistContentStore,
    private val pagerState: PagerState,
    private val loadErrorState: State<String?>,
    private val liveCatsState: State<List<CategoryEntity>>,
    private val vodCatsState: State<List<CategoryEntity>>,
    private val seriesCatsState: State<List<CategoryEntity>>,
    private val isLoadingState: State<Boolean>,
    private val loadingMessageState: State<String?>,
    private val isMobile: Boolean,
    private val playlistId: String,
    private val onOpenSearch: () -> Unit,
    private val onPlayLive: (Int) -> Unit,
    private val liveZapCategoryIdState: MutableState<String?>,
    private val livePlayerFullscreenState: MutableState<Boolean>,
    private val onOpenMovie: (Int) -> Unit,
    private val onOpenVodCategory: (String) -> Unit,
    private val onResumeEpisode: (String) -> Unit,
    private val onOpenSeries: (Int) -> Unit,
    private val onOpenSeriesCategory: (String) -> Unit,
    private val appVersion: String,
    private val onOpenDownloads: () -> Unit,
    private val onOpenHistory: () -> Unit,
    private val onOpenProfiles: () -> Unit,
    private val liveByCategoryState: State<Map<String, List<LiveStreamWithCategory>>>,
    private val pickerTypeState: MutableState<String?>,
    private val vodByCategoryState: State<Map<String, List<VodStreamWithCategory>>>,
    private val streamsLoadedState: State<Boolean>,
    private val seriesByCategoryState: State<Map<String, List<SeriesWithCategory>>>,
    private val homeVisualReadyState: MutableState<Boolean>,
    private val mostWatchedMovieIdState: MutableState<Int?>,
) : @Composable (PaddingValues) -> Unit {
    // These delegates read the underlying State on every access, not once at construction, so
    // reads inside invoke subscribe the current composition and trigger recomposition when the
    // holder changes.
    private val playlist by playlistState
    private val loadError by loadErrorState
    private val liveCats by liveCatsState
    private val vodCats by vodCatsState
    private val seriesCats by seriesCatsState
    private val isLoading by isLoadingState
    private val loadingMessage by loadingMessageState
    // A var delegate writes straight into the MutableState passed in, so an assignment here is
    // seen by every other reader of that holder.
    private var liveZapCategoryId by liveZapCategoryIdState
    private val livePlayerFullscreen by livePlayerFullscreenState
    private val liveByCategory by liveByCategoryState
    private var pickerType by pickerTypeState
    private val vodByCategory by vodByCategoryState
    private val streamsLoaded by streamsLoadedState
    private val seriesByCategory by seriesByCategoryState
    private var homeVisualReady by homeVisualReadyState
    private var mostWatchedMovieId by mostWatchedMovieIdState

    @Composable
    override fun invoke(innerPadding: PaddingValues) {
        // The branch order matters: the error test runs before the loading test. With loadError =
        // "x", isLoading = true and all three lists empty, the error view wins. Once any category
        // list is non-empty, the pager shows even if an error or a load is still pending, so
        // partial content stays visible.
        when {
            loadError != null && liveCats.isEmpty() && vodCats.isEmpty() && seriesCats.isEmpty() -> {
                // The delegated loadError cannot be smart-cast, so the elvis operator is needed to
                // pass a non-null String as the message. The remembered retry lambda is keyed on
                // the holders, not on the playlist value, because it reads playlist when clicked.
                ErrorState(
                    modifier = Modifier.padding(innerPadding),
                    message = loadError ?: "Bilinmeyen hata",
                    onRetry = remember(playlistState, scope, store) {
                        {
                            // Retry does nothing while the playlist is null.
                            playlist?.let {
                                // The reload runs in the scope passed in, so its lifetime follows
                                // that scope, not this composable.
                                scope.launch { loadPlaylistContent(store, it) }
                            }
                        }
                    },
                )
            }
            // A reload that starts after categories exist does not replace the pager with the
            // loading view.
            isLoading && liveCats.isEmpty() && vodCats.isEmpty() && seriesCats.isEmpty() -> {
                LoadingState(
                    Modifier.padding(innerPadding),
                    loadingMessage,
                )
            }
            else -> {
                // The pager shares pagerState with the page content, which also receives that
                // state and the scope, so both sides see the same current page.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding),
                ) { page ->
                    val pageContent = PlaylistDashboardPagerContent(
                        isMobile = isMobile,
                        playlistId = playlistId,
                        onOpenSearch = onOpenSearch,
                        onPlayLive = onPlayLive,
                        liveZapCategoryId = liveZapCategoryIdState,
                        livePlayerFullscreen = livePlayerFullscreenState,
                        onOpenMovie = onOpenMovie,
                        onOpenVodCategory = onOpenVodCategory,
                        onResumeEpisode = onResumeEpisode,
                        onOpenSeries = onOpenSeries,
                        onOpenSeriesCategory = onOpenSeriesCategory,
                        appVersion = appVersion,
                        onOpenDownloads = onOpenDownloads,
                        onOpenHistory = onOpenHistory,
                        scope = scope,
                        pagerState = pagerState,
                        onOpenProfiles = onOpenProfiles,
                        liveCats = liveCatsState,
                        liveByCategory = liveByCategoryState,
                        pickerType = pickerTypeState,
                        vodCats = vodCatsState,
                        vodByCategory = vodByCategoryState,
                        streamsLoaded = streamsLoadedState,
                        seriesCats = seriesCatsState,
                        seriesByCategory = seriesByCategoryState,
                        homeVisualReady = homeVisualReadyState,
                        mostWatchedMovieId = mostWatchedMovieIdState,
                    )
                    // A fresh PlaylistDashboardPagerContent is built for each page on every
                    // recomposition. It is cheap because it only holds references. Invoking it
                    // with the page index renders that tab.
                    with(pageContent) { invoke(page) }
                }
            }
        }
    }
}
