/*
 * Hosts the watch history screen for one playlist and wires its callbacks to navigation. A movie
 * opens its route, an episode goes to the series player and a live channel goes to the live
 * player, all under the playlist id read from the arguments.
 */
package com.cyvilix.v3.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
internal fun AnimatedContentScope.WatchHistoryDestination(
    backStackEntry: NavBackStackEntry,
    navController: NavHostController,
) {
    val playlistId = backStackEntry.arguments?.getString("playlistId") ?: return
    val onBack = remember(navController) { { navController.popBackStack(); Unit } }
    val onMovieClick: (Int) -> Unit = remember(navController, playlistId) {
        { movieId -> navController.navigate(Routes.movie(playlistId, movieId)) }
    }
    // Episode ids are Strings and lead directly to Routes.playerSeries rather than to a series
    // route.
    val onEpisodeClick: (String) -> Unit = remember(navController, playlistId) {
        { episodeId -> navController.navigate(Routes.playerSeries(playlistId, episodeId)) }
    }
    val onPlayerLiveClick: (Int) -> Unit = remember(navController, playlistId) {
        { channelId -> navController.navigate(Routes.playerLive(playlistId, channelId)) }
    }
    com.cyvilix.v3.ui.history.WatchHistoryScreen(
        playlistId = playlistId,
        onBack = onBack,
        onMovieClick = onMovieClick,
        onEpisodeClick = onEpisodeClick,
        onPlayerLiveClick = onPlayerLiveClick,
    )
}
