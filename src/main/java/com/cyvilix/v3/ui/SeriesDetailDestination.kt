/*
 * Draws a series' detail screen from the entry's playlistId and seriesId arguments; choosing an
 * episode pushes the series player route with the same playlist id and the episode's string id,
 * and back pops this entry.
 */
package com.cyvilix.v3.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cyvilix.v3.ui.dashboard.detail.SeriesDetailScreen

internal class SeriesDetailDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(contentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing playlistId skips the screen, while a missing seriesId is read as 0, because
        // Bundle.getInt has no null result.
        backStackEntry.arguments?.getString("playlistId")?.let { playlistId ->
            backStackEntry.arguments?.getInt("seriesId")?.let { seriesId ->
                SeriesDetailScreen(
                    playlistId = playlistId,
                    seriesId = seriesId,
                    onBack = { navController.popBackStack() },
                    onEpisodeSelected = { episodeId: String ->
                        navController.navigate(
                            route = Routes.playerSeries(playlistId, episodeId),
                        )
                    },
                )
            }
        }
    }
}
