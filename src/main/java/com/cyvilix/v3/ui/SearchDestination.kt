/*
 * Turns the search route's back-stack entry into a SearchScreen. It takes the playlist id from the
 * arguments and supplies callbacks that open a live channel, movie, series or M3U channel under
 * that playlist, plus a back action.
 */
package com.cyvilix.v3.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
internal fun AnimatedContentScope.SearchDestination(
    backStackEntry: NavBackStackEntry,
    navController: NavHostController,
) {
    val playlistId = backStackEntry.arguments?.getString("playlistId") ?: return
    // popBackStack returns a Boolean, so the trailing Unit gives the lambda the () -> Unit type
    // the screen expects.
    val onBack = remember(navController) { { navController.popBackStack(); Unit } }
    val onPlayerLiveClick: (Int) -> Unit = remember(navController, playlistId) {
        { channelId -> navController.navigate(Routes.playerLive(playlistId, channelId)) }
    }
    val onMovieClick: (Int) -> Unit = remember(navController, playlistId) {
        { movieId -> navController.navigate(Routes.movie(playlistId, movieId)) }
    }
    val onSeriesClick: (Int) -> Unit = remember(navController, playlistId) {
        { seriesId -> navController.navigate(Routes.series(playlistId, seriesId)) }
    }
    // M3U channels are addressed by a String id, unlike the Int ids of the other callbacks.
    val onPlayerM3uClick: (String) -> Unit = remember(navController, playlistId) {
        { channelId -> navController.navigate(Routes.playerM3u(playlistId, channelId)) }
    }
    com.cyvilix.v3.ui.search.SearchScreen(
        playlistId = playlistId,
        onBack = onBack,
        onPlayerLiveClick = onPlayerLiveClick,
        onMovieClick = onMovieClick,
        onSeriesClick = onSeriesClick,
        onPlayerM3uClick = onPlayerM3uClick,
    )
}
