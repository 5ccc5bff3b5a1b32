/*
 * Sets the shared brightness override back to null when its Compose disposable effect is disposed.
 */
package com.cyvilix.v3.ui.player

import androidx.compose.runtime.DisposableEffectResult
import com.cyvilix.v3.player.PlayerActivityState

internal class BrightnessOverrideResetEffect(
    private val activityState: PlayerActivityState,
) : DisposableEffectResult {
    override fun dispose() {
        activityState.brightnessOverride.value = null
    }
}
