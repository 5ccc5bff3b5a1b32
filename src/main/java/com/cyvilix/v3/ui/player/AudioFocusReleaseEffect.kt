/*
 * Releases the player's audio focus when the Compose disposable effect that returns this object is
 * disposed.
 */
package com.cyvilix.v3.ui.player

import androidx.compose.runtime.DisposableEffectResult
import com.cyvilix.v3.player.PlayerAudioFocus

internal class AudioFocusReleaseEffect(
    private val focus: PlayerAudioFocus,
) : DisposableEffectResult {
    override fun dispose() {
        focus.release()
    }
}
