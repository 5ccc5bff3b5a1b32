/*
 * Connects the player's observable state to the PlayerOverlay composable and turns its callbacks
 * into MPVPlayer commands or sheet-visibility flags. Every callback except back also records the
 * current time in lastInteraction.
 */
package com.cyvilix.v3.ui.player

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.cyvilix.v3.player.MPVPlayer

/**
 * Holds State references instead of plain values, so reading .value inside Content makes the
 * overlay recompose when any of them changes.
 */
internal class PlayerOverlayContent(
    private val isPaused: State<Boolean>,
    private val player: MPVPlayer,
    private val exitPlayer: () -> Unit,
    private val title: State<String>,
    private val isSeekable: State<Boolean>,
    private val position: State<Double>,
    private val duration: State<Double>,
    private val videoTracks: State<List<MPVPlayer.TrackInfo>>,
    private val audioTracks: State<List<MPVPlayer.TrackInfo>>,
    private val subtitleTracks: State<List<MPVPlayer.TrackInfo>>,
    private val lastInteraction: MutableState<Long>,
    private val showTracksSheet: MutableState<Boolean>,
    private val showSubtitleSheet: MutableState<Boolean>,
) {
    /**
     * Declared as an extension on AnimatedVisibilityScope, so it can only be called inside that
     * scope.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // hasTracks is true when there is any video or audio track, or at least two subtitle
        // tracks. One subtitle track with no video or audio tracks gives false. Play/pause reads
        // isPaused when the click happens, and the seek buttons jump by -10 and 10.
        PlayerOverlay(
            title = title.value,
            isPaused = isPaused.value,
            isSeekable = isSeekable.value,
            position = position.value,
            duration = duration.value,
            hasTracks = videoTracks.value.isNotEmpty() || audioTracks.value.isNotEmpty() || subtitleTracks.value.size > 1,
            onPlayPause = {
                if (isPaused.value) player.play() else player.pause()
                lastInteraction.value = System.currentTimeMillis()
            },
            onSeekBack = {
                player.jumpRelative(-10)
                lastInteraction.value = System.currentTimeMillis()
            },
            onSeekForward = {
                player.jumpRelative(10)
                lastInteraction.value = System.currentTimeMillis()
            },
            onSeek = {
                player.seekToFraction(it)
                lastInteraction.value = System.currentTimeMillis()
            },
            onShowTracks = {
                showTracksSheet.value = true
                lastInteraction.value = System.currentTimeMillis()
            },
            onShowSubtitles = {
                showSubtitleSheet.value = true
                lastInteraction.value = System.currentTimeMillis()
            },
            onBack = exitPlayer,
        )
    }
}
