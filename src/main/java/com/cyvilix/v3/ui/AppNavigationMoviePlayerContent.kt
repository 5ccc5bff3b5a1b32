/*
 * Reads the playlist id and an integer stream id from the back-stack arguments and opens the
 * player as a movie; back pops this entry.
 */
package com.cyvilix.v3.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cyvilix.v3.ui.player.PlayerScreen
import com.cyvilix.v3.ui.player.PlayerViewModel

@Composable
internal fun AppNavigationMoviePlayerContent(navController: NavHostController, backStackEntry: NavBackStackEntry) {
    val playlistId = backStackEntry.arguments?.getString("playlistId") ?: return
    // The stream id arrives as an Int and is turned into text for contentId, for example 1234
    // becomes "1234".
    val streamId = backStackEntry.arguments?.getInt("streamId")?.toString() ?: return
    PlayerScreen(
        playlistId = playlistId,
        contentId = streamId,
        kind = PlayerViewModel.Kind.MOVIE,
        onBack = { navController.popBackStack() },
    )
}
