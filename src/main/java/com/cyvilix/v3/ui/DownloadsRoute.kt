/*
 * Registers the downloads destination, which needs a playlistId string and passes it to
 * DownloadsScreen along with a back action that pops the stack.
 */
package com.cyvilix.v3.ui

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.cyvilix.v3.ui.downloads.DownloadsScreen

internal fun NavGraphBuilder.downloadsComposable(
    navController: NavHostController,
) {
    composable(
        route = Routes.downloads(),
        arguments = listOf(navArgument("playlistId") { type = NavType.StringType }),
    ) { backStackEntry ->
        val playlistId = backStackEntry.arguments?.getString("playlistId") ?: return@composable
        // This is reached only when playlistId was present; otherwise the block returned above and
        // the destination draws nothing.
        DownloadsScreen(
            playlistId = playlistId,
            onBack = { navController.popBackStack() },
        )
    }
}
