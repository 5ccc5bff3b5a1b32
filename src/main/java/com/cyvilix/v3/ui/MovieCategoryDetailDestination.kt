/*
 * Draws a movie category's list from the entry's playlistId and categoryId arguments; choosing a
 * movie pushes the movie route built from the same playlist id and the chosen stream id, and back
 * pops this entry.
 */
package com.cyvilix.v3.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cyvilix.v3.ui.dashboard.category.MovieCategoryDetailScreen

internal class MovieCategoryDetailDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(contentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Nothing is drawn unless both string arguments are present, because getString yields null
        // for a missing key and the let blocks are skipped.
        backStackEntry.arguments?.getString("playlistId")?.let { playlistId ->
            backStackEntry.arguments?.getString("categoryId")?.let { categoryId ->
                MovieCategoryDetailScreen(
                    playlistId = playlistId,
                    categoryId = categoryId,
                    onBack = { navController.popBackStack() },
                    onMovieSelected = { streamId: Int ->
                        navController.navigate(
                            route = Routes.movie(playlistId, streamId),
                        )
                    },
                )
            }
        }
    }
}
