package com.cyvilix.v3.ui.zapping

import androidx.compose.runtime.DisposableEffectResult

import com.cyvilix.v3.player.MPVPlayer

// Disposes the preview player, if any, when the effect leaves the composition.
internal class PreviewPlayerDisposer(
    private val previewPlayer: MPVPlayer?,
) : DisposableEffectResult {
    /**
     * Safe to call with no player; the null case does nothing.
     */
    override fun dispose() {
        previewPlayer?.dispose()
    }
}
