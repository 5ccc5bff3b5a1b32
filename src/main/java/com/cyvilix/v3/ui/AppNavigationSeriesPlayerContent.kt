/*
 * Opens the player for a series episode from the playlist and episode id arguments. When an
 * adjacent episode is chosen, it navigates to that episode's player route in place of the current
 * one.
 */
package com.cyvilix.v3.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cyvilix.v3.ui.player.PlayerScreen
import com.cyvilix.v3.ui.player.PlayerViewModel

@Composable
internal fun AppNavigationSeriesPlayerContent(navController: NavHostController, backStackEntry: NavBackStackEntry) {
    val playlistId = backStackEntry.arguments?.getString("playlistId") ?: return
    val episodeId = backStackEntry.arguments?.getString("episodeId") ?: return
    PlayerScreen(
        playlistId = playlistId,
        contentId = episodeId,
        kind = PlayerViewModel.Kind.SERIES_EPISODE,
        onBack = { navController.popBackStack() },
        onSelectAdjacentEpisode = { targetEpisodeId ->
            navController.navigate(Routes.playerSeries(playlistId, targetEpisodeId)) {
                // Removing the current series-player entry, inclusive, means stepping through
                // episodes does not stack players, so back leaves the player in one step.
                popUpTo("player/series/{playlistId}/{episodeId}") { inclusive = true }
                launchSingleTop = true
            }
        },
    )
}
