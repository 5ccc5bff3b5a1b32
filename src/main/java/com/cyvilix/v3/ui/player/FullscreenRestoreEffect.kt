/*
 * Undoes the player's fullscreen setup when its Compose disposable effect is disposed, by clearing
 * the fullscreen flag, requesting portrait orientation and showing the system bars again.
 */
package com.cyvilix.v3.ui.player

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.cyvilix.v3.player.PlayerActivityState

internal class FullscreenRestoreEffect(
    private val isEpisodeHandoff: MutableState<Boolean>,
    private val activityState: PlayerActivityState,
    private val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        // Everything is skipped while isEpisodeHandoff is true, and the flag is read when dispose
        // runs, not when the effect was created.
        if (!isEpisodeHandoff.value) {
            activityState.isPlayerFullscreen.value = false
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            activity?.window?.let { w ->
                WindowCompat.getInsetsController(w, w.decorView)
                    .show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }
}
