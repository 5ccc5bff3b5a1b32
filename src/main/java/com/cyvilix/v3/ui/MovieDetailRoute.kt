/*
 * Registers the movie detail destination, which takes a string playlistId and an integer streamId
 * from the route. It shows MovieDetailScreen, whose watch action pushes the movie player for the
 * same playlist and stream on top of the detail screen.
 */
package com.cyvilix.v3.ui

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.cyvilix.v3.ui.dashboard.detail.MovieDetailScreen

internal fun NavGraphBuilder.movieDetailComposable(
    navController: NavHostController,
) {
    composable(
        route = Routes.movieDetail(":playlistId/:streamId"),
        arguments = listOf(
            navArgument("playlistId") { type = NavType.StringType },
            navArgument("streamId") { type = NavType.IntType },
        ),
    ) { backStackEntry ->
        val playlistId = backStackEntry.arguments?.getString("playlistId") ?: return@composable
        // Bundle.getInt returns 0 for a missing key, so this fallback fires only when arguments
        // itself is null.
        val streamId = backStackEntry.arguments?.getInt("streamId") ?: return@composable
        MovieDetailScreen(
            playlistId = playlistId,
            streamId = streamId,
            onBack = { navController.popBackStack() },
            // Open the movie player for this stream.
            onWatch = { navController.navigate(Routes.playerMovie(playlistId, streamId)) },
        )
    }
}
