/*
 * Reads the playlist and channel ids from the back-stack arguments and opens the player as an M3U
 * channel; back pops this entry.
 */
package com.cyvilix.v3.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cyvilix.v3.ui.player.PlayerScreen
import com.cyvilix.v3.ui.player.PlayerViewModel

@Composable
internal fun AppNavigationChannelPlayerContent(navController: NavHostController, backStackEntry: NavBackStackEntry) {
    // If either argument is missing, the composable returns before emitting anything, so nothing
    // is drawn.
    val playlistId = backStackEntry.arguments?.getString("playlistId") ?: return
    val channelId = backStackEntry.arguments?.getString("channelId") ?: return
    PlayerScreen(
        playlistId = playlistId,
        contentId = channelId,
        kind = PlayerViewModel.Kind.M3U_CHANNEL,
        onBack = { navController.popBackStack() },
    )
}
