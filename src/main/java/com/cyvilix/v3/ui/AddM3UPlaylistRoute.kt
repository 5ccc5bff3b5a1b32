/*
 * Registers a navigation destination that shows AddM3UPlaylistScreen with an optional playlistId
 * argument. Its back action simply pops the stack, and its finish action opens the dashboard for
 * the playlist id that the screen hands back.
 */
package com.cyvilix.v3.ui

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.cyvilix.v3.ui.playlist.AddM3UPlaylistScreen

internal fun NavGraphBuilder.addM3UPlaylistComposable(
    navController: NavHostController,
) {
    composable(
        route = Routes.addM3uPlaylist(),
        arguments = listOf(navArgument("playlistId") { type = NavType.StringType; nullable = true }),
    ) { backStackEntry ->
        AddM3UPlaylistScreen(
            onBack = { navController.popBackStack() },
            onFinish = { playlistId ->
                // Pop back to the playlists screen, keeping it, and open the dashboard on top.
                navController.navigate(Routes.dashboard(playlistId)) {
                    // inclusive = false pops only the entries above "playlists", so that screen
                    // stays on the stack under the dashboard.
                    popUpTo("playlists") { inclusive = false }
                    // launchSingleTop stops a second copy of the dashboard being pushed when that
                    // route is already on top.
                    launchSingleTop = true
                }
            },
            playlistId = backStackEntry.arguments?.getString("playlistId"),
        )
    }
}
