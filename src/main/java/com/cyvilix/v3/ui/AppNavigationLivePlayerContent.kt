/*
 * Draws the live player for a back-stack entry: it reads playlistId and streamId from the entry's
 * arguments and hands them to PlayerScreen with the LIVE kind, turning the stream id into a
 * string; going back pops this entry.
 */
package com.cyvilix.v3.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cyvilix.v3.ui.player.PlayerScreen
import com.cyvilix.v3.ui.player.PlayerViewModel

internal class AppNavigationLivePlayerContent(private val navController: NavHostController) {
    @Composable
    operator fun invoke(contentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing playlistId draws nothing, but a missing streamId becomes 0, since
        // Bundle.getInt returns 0 rather than null; only null arguments skip the inner block.
        backStackEntry.arguments?.getString("playlistId")?.let { playlistId ->
            backStackEntry.arguments?.getInt("streamId")?.let { streamId ->
                PlayerScreen(
                    playlistId = playlistId,
                    contentId = streamId.toString(),
                    kind = PlayerViewModel.Kind.LIVE,
                    onBack = { navController.popBackStack() },
                )
            }
        }
    }
}
