/*
 * Hosts the whole Compose UI in one activity. setContent provides the app's stores, its
 * repositories and one PlayerActivityState to the tree through composition locals, mirrors that
 * state's brightness and fullscreen values onto the window, and composes AppNavigation inside the
 * theme. Player screens change the window only by writing to the shared PlayerActivityState, which
 * PlayerWindowState observes.
 */
package com.cyvilix.v3

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.cyvilix.v3.player.LocalPlayerActivityState
import com.cyvilix.v3.player.PlayerActivityState
import com.cyvilix.v3.ui.AppNavigation
import com.cyvilix.v3.ui.design.IzTheme
import com.cyvilix.v3.ui.LocalPlaylistContentStore
import com.cyvilix.v3.ui.localFavoriteRepository
import com.cyvilix.v3.ui.localPlaylistRepository

class MainActivity : ComponentActivity() {
    /**
     * Created together with the activity, so a new activity instance starts with a fresh state.
     * The same object is provided to the tree and watched by PlayerWindowState.
     */
    private val playerActivityState = PlayerActivityState()

    /** The navigation that setContent composed (read by the device and the tests). */
    internal var navController: NavHostController? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws ClassCastException unless CyviLixApp is the application class.
        val app = application as CyviLixApp
        setContent {
            // PlayerWindowState and the navigation both sit inside the provider, so every screen
            // can read these locals.
            CompositionLocalProvider(
                LocalPlayerActivityState provides playerActivityState,
                LocalPlaylistContentStore provides app.playlistContentStore,
                localPlaylistRepository provides app.playlistRepository,
                localFavoriteRepository provides app.favoriteRepository,
            ) {
                // Emits no UI and only runs window side effects, so placing it outside IzTheme has
                // no visual effect.
                PlayerWindowState(playerActivityState)
                IzTheme {
                    AppNavigation(
                        navController = rememberNavController().also { navController = it },
                        playlistRepository = app.playlistRepository,
                        lastPlaylistStore = app.lastPlaylistStore,
                    )
                }
            }
        }
    }

    /** Applies the player's brightness override and fullscreen flag to the window. */
    @Composable
    private fun PlayerWindowState(state: PlayerActivityState) {
        // Reading .value during composition subscribes to the state, so a change recomposes and
        // re-keys the effect below. For example, 0.3f sets the window to 30% brightness, and null
        // restores the system level.
        val brightness = state.brightnessOverride.value
        LaunchedEffect(brightness) {
            // Assigning attributes back is what pushes the change to the window; editing the
            // returned object alone is not applied.
            window.attributes = window.attributes.apply {
                // No override hands brightness back to the system setting.
                screenBrightness = brightness ?: WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            }
        }
        val fullscreen = state.isPlayerFullscreen.value
        LaunchedEffect(fullscreen) {
            val controller = WindowCompat.getInsetsController(window, window.decorView)
            // systemBars covers both the status bar and the navigation bar.
            if (fullscreen) controller.hide(WindowInsetsCompat.Type.systemBars())
            else controller.show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
