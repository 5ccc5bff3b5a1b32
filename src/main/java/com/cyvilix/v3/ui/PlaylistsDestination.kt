/*
 * Draws the playlist list and turns its callbacks into navigation: the two add callbacks open the
 * Xtream or M3U route with no id, selecting a playlist opens the matching route with its id, and
 * activating one records it before opening its dashboard.
 */
package com.cyvilix.v3.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cyvilix.v3.data.LastPlaylistStore
import com.cyvilix.v3.ui.playlist.PlaylistScreen

internal class PlaylistsDestination(private val navController: NavHostController, private val lastPlaylistStore: LastPlaylistStore) {
    @Composable
    operator fun invoke(contentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        PlaylistScreen(
            onAddXtream = { navController.navigate(route = Routes.xtream()) },
            onAddM3u = { navController.navigate(route = Routes.m3u()) },
            onPlaylistXtreamSelected = { playlistId: String ->
                navController.navigate(
                    route = Routes.xtream(playlistId),
                )
            },
            onPlaylistM3uSelected = { playlistId: String ->
                navController.navigate(
                    route = Routes.m3u(playlistId),
                )
            },
            onPlaylistActive = { playlistId: String ->
                lastPlaylistStore.write(playlistId)
                navController.navigate(
                    route = Routes.dashboard(playlistId),
                )
            },
        )
    }
}
