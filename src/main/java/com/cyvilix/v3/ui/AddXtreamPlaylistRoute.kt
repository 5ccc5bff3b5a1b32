/*
 * Registers the destination for AddXtreamPlaylistScreen and reads an optional playlistId from the
 * back stack entry. Unlike the M3U route, it takes a Context so that the back action can finish
 * the host Activity. Finishing empties the whole back stack, so the dashboard is left as the only
 * entry.
 */
package com.cyvilix.v3.ui

import android.app.Activity
import android.content.Context
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.cyvilix.v3.ui.playlist.AddXtreamPlaylistScreen

internal fun NavGraphBuilder.addXtreamPlaylistComposable(
    navController: NavHostController,
    context: Context,
) {
    composable(
        route = Routes.addXtreamPlaylist(),
        arguments = listOf(navArgument("playlistId") { type = NavType.StringType; nullable = true }),
    ) { backStackEntry ->
        AddXtreamPlaylistScreen(
            onBack = {
                // Close the activity when there is nothing left to pop back to.
                if (!navController.popBackStack() && context is Activity) {
                    // popBackStack returns false when nothing was popped; if the Context is not an
                    // Activity, the back press then does nothing.
                    context.finish()
                }
            },
            onFinish = { playlistId ->
                // Clear the whole back stack before opening the dashboard.
                navController.navigate(Routes.dashboard(playlistId)) {
                    popUpTo(0) { inclusive = true }
                    launchSingleTop = true
                }
            },
            playlistId = backStackEntry.arguments?.getString("playlistId"),
        )
    }
}
