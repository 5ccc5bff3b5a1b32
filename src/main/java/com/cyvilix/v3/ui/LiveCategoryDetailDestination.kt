/*
 * Draws a live category's channel list from the entry's playlistId and categoryId arguments;
 * choosing a channel pushes the live player route for the same playlist and the chosen stream id,
 * and back pops this entry.
 */
package com.cyvilix.v3.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cyvilix.v3.ui.dashboard.category.LiveCategoryDetailScreen

internal class LiveCategoryDetailDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(contentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Both ids are read with getString, which returns null for an absent key, so if either is
        // missing the screen is not drawn at all.
        backStackEntry.arguments?.getString("playlistId")?.let { playlistId ->
            backStackEntry.arguments?.getString("categoryId")?.let { categoryId ->
                LiveCategoryDetailScreen(
                    playlistId = playlistId,
                    categoryId = categoryId,
                    onBack = { navController.popBackStack() },
                    onPlayChannel = { streamId: Int ->
                        navController.navigate(
                            route = Routes.playerLive(playlistId, streamId),
                        )
                    },
                )
            }
        }
    }
}
