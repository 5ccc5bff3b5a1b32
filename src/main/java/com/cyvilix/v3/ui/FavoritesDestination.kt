/*
 * Reads the playlist id and a content type from the back-stack arguments, builds navigation
 * callbacks bound to that playlist, and hands them to FavoritesScreen. Each click callback pushes
 * a movie, series or live-player route built from the playlist id and the clicked item's id, while
 * onBack pops the stack.
 */
package com.cyvilix.v3.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
internal fun AnimatedContentScope.FavoritesDestination(
    backStackEntry: NavBackStackEntry,
    navController: NavHostController,
) {
    // Without a playlist id the composable returns before emitting any UI, so nothing is rendered.
    val playlistId = backStackEntry.arguments?.getString("playlistId") ?: return
    // A missing type falls back to "vod".
    val type = backStackEntry.arguments?.getString("type") ?: "vod"
    val onBack = remember(navController) { { navController.popBackStack(); Unit } }
    val onMovieClick: (Int) -> Unit = remember(navController, playlistId) {
        { movieId -> navController.navigate(Routes.movie(playlistId, movieId)) }
    }
    val onSeriesClick: (Int) -> Unit = remember(navController, playlistId) {
        { seriesId -> navController.navigate(Routes.series(playlistId, seriesId)) }
    }
    val onPlayerLiveClick: (Int) -> Unit = remember(navController, playlistId) {
        { channelId -> navController.navigate(Routes.playerLive(playlistId, channelId)) }
    }
    com.cyvilix.v3.ui.favorites.FavoritesScreen(
        playlistId = playlistId,
        type = type,
        onBack = onBack,
        onMovieClick = onMovieClick,
        onSeriesClick = onSeriesClick,
        onPlayerLiveClick = onPlayerLiveClick,
    )
}
