package com.cyvilix.v3.ui.zapping

import androidx.compose.runtime.DisposableEffectResult

import com.cyvilix.v3.data.telemetry.PlaybackTelemetryState

// Stops playback telemetry for the given content id, if any, when the effect leaves the composition.
internal class PlaybackStopDisposer(
    private val contentId: String?,
) : DisposableEffectResult {
    /**
     * A null content id means nothing was tracked, so there is nothing to stop.
     */
    override fun dispose() {
        contentId?.let { PlaybackTelemetryState.stop(it) }
    }
}
