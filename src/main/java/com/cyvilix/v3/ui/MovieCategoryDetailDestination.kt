package com.cyvilix.v3.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cyvilix.v3.ui.dashboard.category.MovieCategoryDetailScreen

/**
 * Destination content for one movie category; picking a movie pushes its movie route under the
 * same playlist.
 */
internal class MovieCategoryDetailDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(contentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Both playlistId and categoryId must be present before the screen is composed.
        backStackEntry.arguments.let { arguments ->
            if (arguments != null) {
                arguments.getString("playlistId")
            } else {
                null
            }
        }?.let { playlistId ->
            backStackEntry.arguments.let { arguments ->
                if (arguments != null) {
                    // categoryId is a nullable string; if absent, the screen is skipped entirely.
                    arguments.getString("categoryId")
                } else {
                    null
                }
            }?.let { categoryId ->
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
