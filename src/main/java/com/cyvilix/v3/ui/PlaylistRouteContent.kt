/*
 * Shows the screen for one playlist route. It reads the playlist id from the back-stack entry,
 * then two coroutines load the playlist and its kind separately, and the result picks one of four
 * screens. Account and settings are overlays inside this route, kept as saveable flags and shown
 * only once the playlist has loaded; otherwise the kind chooses the M3U dashboard or the general
 * dashboard. Dashboard clicks become navigation to routes built from the id, and back clears the
 * stored last playlist before leaving.
 */
package com.cyvilix.v3.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cyvilix.v3.data.LastPlaylistStore
import com.cyvilix.v3.data.PlaylistRepository
import com.cyvilix.v3.model.Playlist
import com.cyvilix.v3.model.PlaylistKind
import com.cyvilix.v3.ui.dashboard.M3uDashboardScreen
import com.cyvilix.v3.ui.dashboard.PlaylistDashboardScreen
import com.cyvilix.v3.ui.profile.MobileAccountScreen
import com.cyvilix.v3.ui.profile.MobileSettingsScreen
import kotlinx.coroutines.flow.first

/**
 * Holds the store, repository and controller so the route body can be called as a composable
 * extension on the animation scope.
 */
internal class PlaylistRouteContent(
    private val lastPlaylistStore: LastPlaylistStore,
    private val playlistRepository: PlaylistRepository,
    private val navController: NavHostController,
) {

    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // With no playlistId argument nothing is drawn. The id keys every remembered value and
        // effect below, so a different id starts with fresh state.
        val id = backStackEntry.arguments?.getString("playlistId") ?: return
        // rememberSaveable keeps the overlay flags across configuration changes and state
        // restoration; the loaded playlist and kind use plain remember and are fetched again
        // instead.
        val accountOpen = rememberSaveable(id) { mutableStateOf(false) }
        val settingsOpen = rememberSaveable(id) { mutableStateOf(false) }
        val selectedPlaylist = remember(id) { mutableStateOf<Playlist?>(null) }
        // The two effects run independently, so the kind may arrive before the playlist or after
        // it.
        LaunchedEffect(id) { loadLastPlaylist(lastPlaylistStore, id, playlistRepository, selectedPlaylist) }
        val selectedKind = remember(id) { mutableStateOf<PlaylistKind?>(null) }
        LaunchedEffect(id) { loadSelectedKind(playlistRepository, id, selectedKind) }
        // Not keyed on id because the lambda never reads it.
        val onBack: () -> Unit =
            remember(lastPlaylistStore, navController) {
                {
                    // The last-playlist record is cleared on every back press, before either way
                    // of leaving.
                    lastPlaylistStore.clear()
                    // The splash and the add forms leave nothing below the dashboard: back then
                    // opens the playlist list.
                    if (navController.previousBackStackEntry != null) navController.popBackStack()
                    else navController.navigate("playlists") { popUpTo(0) { inclusive = true } }
                }
            }
        // Settings is checked before account because opening settings from the account screen
        // leaves accountOpen true. Closing settings then only clears settingsOpen, and the account
        // screen shows again. The null check hides both overlays until the playlist loads, though
        // the flags stay set.
        if (settingsOpen.value && selectedPlaylist.value != null) {
            MobileSettingsScreen(playlist = selectedPlaylist.value!!, onBack = remember(settingsOpen) { { settingsOpen.value = false } })
        } else if (accountOpen.value && selectedPlaylist.value != null) {
            MobileAccountScreen(
                playlist = selectedPlaylist.value!!,
                appVersion = "3.0.22",
                onBack = remember(accountOpen) { { accountOpen.value = false } },
                onOpenSettings = remember(settingsOpen) { { settingsOpen.value = true } },
                onOpenXtream = remember(accountOpen, navController, id) {
                    {
                        // accountOpen is saveable, so it is cleared before navigating; returning
                        // to this entry then shows the dashboard, not the account overlay.
                        accountOpen.value = false
                        navController.navigate(Routes.xtream(id))
                    }
                },
            )
        } else {
            // While the kind is still null, either loading or because no listed playlist has this
            // id, the else branch shows the general dashboard.
            when (selectedKind.value) {
                PlaylistKind.M3U -> {
                    val onM3uChannel = remember(navController, id) {
                        { channelId: String, _: String, _: String -> navController.navigate(Routes.playerM3u(id, channelId)) }
                    }
                    M3uDashboardScreen(playlistId = id, onBack = onBack, onChannelClick = onM3uChannel)
                }
                else -> {
                    val onMovieClick = remember(navController, id) { { movieId: Int -> navController.navigate(Routes.movie(id, movieId)) } }
                    val onSeriesClickForDashboard = remember(navController, id) { { seriesId: Int -> navController.navigate(Routes.series(id, seriesId)) } }
                    val onLiveCategoryClick = remember(navController, id) { { categoryId: String -> navController.navigate(Routes.liveCategory(id, categoryId)) } }
                    val onVodCategoryClick = remember(navController, id) { { categoryId: String -> navController.navigate(Routes.vodCategory(id, categoryId)) } }
                    val onSeriesCategoryClick = remember(navController, id) { { categoryId: String -> navController.navigate(Routes.seriesCategory(id, categoryId)) } }
                    val onFavoritesClick = remember(navController, id) { { tab: String -> navController.navigate(Routes.favorites(id, tab)) } }
                    val onPlayerLiveClick = remember(navController, id) { { streamId: Int -> navController.navigate(Routes.playerLive(id, streamId)) } }
                    val onDownloadsClick = remember(navController, id) { { navController.navigate(Routes.downloads(id)) } }
                    val onHistoryClick = remember(navController, id) { { navController.navigate(Routes.history(id)) } }
                    val onSearchClick = remember(navController, id) { { navController.navigate(Routes.search(id)) } }
                    val onPlayerSeriesClick = remember(navController, id) { { episodeId: String -> navController.navigate(Routes.playerSeries(id, episodeId)) } }
                    // Account is not a separate route; it only sets the flag, so the overlay
                    // renders within this same destination.
                    val onAccountClick = remember(accountOpen) { { accountOpen.value = true } }
                    PlaylistDashboardScreen(
                        playlistId = id,
                        onBack = onBack,
                        onMovieClick = onMovieClick,
                        onSeriesClick = onSeriesClickForDashboard,
                        onLiveCategoryClick = onLiveCategoryClick,
                        onVodCategoryClick = onVodCategoryClick,
                        onSeriesCategoryClick = onSeriesCategoryClick,
                        onFavoritesClick = onFavoritesClick,
                        onPlayerLiveClick = onPlayerLiveClick,
                        appVersion = "3.0.22",
                        onDownloadsClick = onDownloadsClick,
                        onHistoryClick = onHistoryClick,
                        onSearchClick = onSearchClick,
                        onPlayerSeriesClick = onPlayerSeriesClick,
                        onAccountClick = onAccountClick,
                    )
                }
            }
        }
    }

}

/**
 * Restores selectedPlaylist from store or repository. Used by PlaylistRouteContent to populate
 * selectedPlaylist from store or repository.
 */
private suspend fun loadLastPlaylist(
    lastPlaylistStore: LastPlaylistStore,
    id: String,
    playlistRepository: PlaylistRepository,
    selectedPlaylist: MutableState<Playlist?>,
) {
    val fromStore = lastPlaylistStore.getLastPlaylist(id)
    // The repository is asked only when the store returns null. The result can still be null,
    // which keeps both overlays hidden.
    val playlist = fromStore ?: playlistRepository.find(id)
    selectedPlaylist.value = playlist
}

/**
 * Loads selectedKind from repository. Used by PlaylistRouteContent to populate selectedKind.
 */
private suspend fun loadSelectedKind(
    playlistRepository: PlaylistRepository,
    id: String,
    selectedKind: MutableState<PlaylistKind?>,
) {
    // Only the first emission of observeAll is used, so later changes to this playlist's kind are
    // not picked up while the id stays the same. If no item matches, the kind is set to null.
    val list = playlistRepository.observeAll().first()
    selectedKind.value = list.find { it.id == id }?.kind
}
