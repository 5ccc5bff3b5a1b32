/*
 * Shows the splash animation, then redirects once to a start screen. It waits until the animation
 * has ended and the playlists have loaded, then picks the cached last playlist if it still exists.
 * The caller owns the hasAttemptedAutoLoad flag.
 */
package com.cyvilix.v3.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.cyvilix.v3.data.LastPlaylistStore
import com.cyvilix.v3.model.Playlist
import com.cyvilix.v3.ui.splash.SplashScreen

@Composable
internal fun AppNavigationSplashContent(
    hasAttemptedAutoLoad: MutableState<Boolean>,
    playlists: State<List<Playlist>?>,
    lastPlaylistStore: LastPlaylistStore,
    navController: NavHostController,
) {
    val animationDone = remember { mutableStateOf(false) }
    SplashScreen(onAnimationEnd = { animationDone.value = true })

    // Keyed on all three values, so whichever of animation end or list arrival comes last reruns
    // the effect and triggers the redirect.
    LaunchedEffect(animationDone.value, playlists.value, hasAttemptedAutoLoad.value) {
        if (hasAttemptedAutoLoad.value) return@LaunchedEffect
        if (!animationDone.value) return@LaunchedEffect
        // A null list means the playlists are not loaded yet, unlike an empty list.
        val current = playlists.value ?: return@LaunchedEffect
        // Set before navigating, so the rerun this change causes stops at the first check.
        hasAttemptedAutoLoad.value = true

        // The cached id may point to a playlist that no longer exists, so
        // it is checked against the current list and dropped if stale.
        val cachedId = lastPlaylistStore.read()
        val cachedPlaylist = cachedId?.let { id -> current.firstOrNull { it.id == id } }
        if (cachedId != null && cachedPlaylist == null) lastPlaylistStore.clear()

        // Example: a cached "b" with playlists [a, b] goes to b's dashboard. No cache or a stale
        // one with [a, b] goes to a's dashboard. An empty list goes to Routes.xtream().
        val target = when {
            cachedPlaylist != null -> Routes.dashboard(cachedPlaylist.id)
            current.isEmpty() -> Routes.xtream()
            else -> Routes.dashboard(current.first().id)
        }
        navController.navigate(target) {
            // Dropping the splash entry keeps back from returning to it.
            popUpTo("splash") { inclusive = true }
            launchSingleTop = true
        }
    }
}
