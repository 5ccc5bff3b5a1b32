/*
 * Builds the app's one navigation graph, starting at a splash destination that works from the
 * stored playlists and the last-opened playlist. The playlist list and the auto-load flag are held
 * above the NavHost, so the splash sees the same state on every recomposition. Most destinations
 * register a pattern taken from a Routes builder, and a few write it as a literal. Either way, a
 * pattern here and the route built to reach it must agree on segments and argument names.
 * Destinations that take numeric ids declare an IntType argument, and the others declared here
 * read their arguments as strings.
 */
package com.cyvilix.v3.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.cyvilix.v3.data.LastPlaylistStore
import com.cyvilix.v3.data.PlaylistRepository
import com.cyvilix.v3.model.Playlist

/**
 * The app's navigation graph, starting at the splash.
 */
@Composable
fun AppNavigation(
    navController: NavHostController = rememberNavController(),
    playlistRepository: PlaylistRepository,
    lastPlaylistStore: LastPlaylistStore,
) {
    // Saved so that the splash opens a playlist only once, even after the activity is recreated.
    val hasAttemptedAutoLoad = rememberSaveable { mutableStateOf(false) }
    // Null until the database has answered, so the splash can tell "not loaded" from "empty".
    val playlists = remember(playlistRepository) { playlistRepository.observeAll() }
        .collectAsState(initial = null as List<Playlist>?)

    val context = LocalContext.current
    NavHost(navController = navController, startDestination = "splash") {
        composable("splash") {
            // The splash gets the state holders rather than their values, so it can read and set
            // the auto-load flag and see when playlists turns from null to a list.
            AppNavigationSplashContent(hasAttemptedAutoLoad, playlists, lastPlaylistStore, navController)
        }
        composable("playlists") { PlaylistsDestination(navController, lastPlaylistStore)(this, it) }
        addM3UPlaylistComposable(navController)
        addXtreamPlaylistComposable(navController, context)
        // The pattern comes from the same builder that builds the route to navigate to, so the two
        // share one shape: "dashboard/{playlistId}".
        composable(Routes.dashboard("{playlistId}")) {
            with(PlaylistRouteContent(lastPlaylistStore, playlistRepository, navController)) { this@composable.invoke(it) }
        }
        movieDetailComposable(navController)
        // This literal must match Routes.series, which builds "series/<playlistId>/<seriesId>".
        // seriesId is declared as Int, the same type that builder takes.
        composable(
            route = "series/{playlistId}/{seriesId}",
            arguments = listOf(navArgument("seriesId") { type = NavType.IntType }),
        ) { SeriesDetailDestination(navController)(this, it) }
        // The three category patterns come from their builders with "{playlistId}" and
        // "{categoryId}" placeholders, so both arguments are read as strings.
        composable(Routes.liveCategory("{playlistId}", "{categoryId}")) { LiveCategoryDetailDestination(navController)(this, it) }
        composable(Routes.vodCategory("{playlistId}", "{categoryId}")) { MovieCategoryDetailDestination(navController)(this, it) }
        composable(Routes.seriesCategory("{playlistId}", "{categoryId}")) { SeriesCategoryDetailDestination(it, navController) }
        // The four players: live and film take the panel's numeric stream id, episodes and M3U
        // channels a string id.
        composable(
            route = "player/live/{playlistId}/{streamId}",
            arguments = listOf(navArgument("streamId") { type = NavType.IntType }),
        ) { AppNavigationLivePlayerContent(navController)(this, it) }
        composable(
            route = "player/movie/{playlistId}/{streamId}",
            arguments = listOf(navArgument("streamId") { type = NavType.IntType }),
        ) { AppNavigationMoviePlayerContent(navController, it) }
        // Episode ids stay strings here, matching Routes.playerSeries, which takes a String
        // episodeId.
        composable("player/series/{playlistId}/{episodeId}") { AppNavigationSeriesPlayerContent(navController, it) }
        composable(Routes.playerM3u("{playlistId}", "{channelId}")) { AppNavigationChannelPlayerContent(navController, it) }
        composable(Routes.search("{playlistId}")) { SearchDestination(it, navController) }
        composable(Routes.favorites("{playlistId}", "{type}")) { FavoritesDestination(it, navController) }
        composable(Routes.history("{playlistId}")) { WatchHistoryDestination(it, navController) }
        downloadsComposable(navController)
    }
}
