/*
 * Draws the player's control layer and formats playback times. PlayerOverlay holds no state of its
 * own except the slider's drag value. It shows the values passed in and reports every action
 * through its callbacks. A single derived flag, canSeek, controls both skip buttons and the seek
 * bar with its time labels. formatPlaybackTime produces the labels shown under the bar.
 */
package com.cyvilix.v3.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvilix.v3.R
import com.cyvilix.v3.ui.design.tokens.IzColor

/**
 * The player's controls over the video: back and title on top, seek back / play-pause / seek
 * forward in the middle, and the seek bar with the tracks and subtitles buttons at the bottom.
 * Seeking is offered only for a seekable item with a known duration (not for live channels).
 */
@Composable
fun PlayerOverlay(
    title: String,
    isPaused: Boolean,
    isSeekable: Boolean,
    position: Double,
    duration: Double,
    hasTracks: Boolean,
    onPlayPause: () -> Unit,
    onSeekBack: () -> Unit,
    onSeekForward: () -> Unit,
    onSeek: (Float) -> Unit,
    onShowTracks: () -> Unit,
    onShowSubtitles: () -> Unit,
    onBack: () -> Unit,
) {
    // Seeking needs both flags. A duration of 0, meaning it is not known yet, hides every seek
    // control and also keeps the division below from dividing by zero.
    val canSeek = isSeekable && duration > 0.0
    // A black layer at 45% alpha dims the video so the white controls stay readable.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f))) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(8.dp).align(Alignment.TopStart),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.common_back), tint = Color.White)
            }
            // The title is kept to one line and cut with an ellipsis, so a long name cannot push
            // the top row taller.
            Text(
                text = title,
                color = Color.White,
                fontSize = 16.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Row(
            modifier = Modifier.align(Alignment.Center),
            horizontalArrangement = Arrangement.spacedBy(32.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The skip buttons are added only when seeking is possible. The spacing applies only
            // between the children that are present, so the row stays centred around play/pause.
            if (canSeek) {
                IconButton(onClick = onSeekBack) {
                    Icon(Icons.Filled.Replay10, stringResource(R.string.player_seek_back_10), tint = Color.White)
                }
            }
            // A 64dp touch target around a 48dp icon. Both the icon and its description follow
            // isPaused: while paused, the button offers Play.
            IconButton(onClick = onPlayPause, modifier = Modifier.size(64.dp)) {
                Icon(
                    imageVector = if (isPaused) Icons.Filled.PlayArrow else Icons.Filled.Pause,
                    contentDescription = stringResource(if (isPaused) R.string.common_play else R.string.common_pause),
                    tint = Color.White,
                    modifier = Modifier.size(48.dp),
                )
            }
            if (canSeek) {
                IconButton(onClick = onSeekForward) {
                    Icon(Icons.Filled.Forward10, stringResource(R.string.player_seek_fwd_10), tint = Color.White)
                }
            }
        }
        Column(Modifier.fillMaxWidth().align(Alignment.BottomCenter).padding(horizontal = 16.dp, vertical = 8.dp)) {
            if (canSeek) {
                // While the thumb is dragged it follows the finger; the seek happens on release.
                val dragging = remember { mutableStateOf<Float?>(null) }
                // Example: position 30 with duration 120 gives 0.25. coerceIn keeps the value
                // inside the Slider's default 0..1 range even if the position is past the duration
                // or negative.
                val fraction = (position / duration).toFloat().coerceIn(0f, 1f)
                // onSeek receives a fraction of the duration between 0 and 1, not seconds.
                // Clearing dragging after the call makes the thumb follow the playback position
                // again.
                Slider(
                    value = dragging.value ?: fraction,
                    onValueChange = { dragging.value = it },
                    onValueChangeFinished = {
                        dragging.value?.let(onSeek)
                        dragging.value = null
                    },
                    colors = SliderDefaults.colors(thumbColor = IzColor.primary, activeTrackColor = IzColor.primary),
                )
                // The Spacer with weight pushes the elapsed time to the left edge and the total
                // duration to the right edge.
                Row(Modifier.fillMaxWidth()) {
                    Text(formatPlaybackTime(position), color = Color.White, fontSize = 12.sp)
                    Spacer(Modifier.weight(1f))
                    Text(formatPlaybackTime(duration), color = Color.White, fontSize = 12.sp)
                }
            }
            // The buttons sit in the bottom-right corner. The tracks button appears only when
            // hasTracks is true; the subtitles button is always shown.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                if (hasTracks) {
                    TextButton(onClick = onShowTracks) { Text(stringResource(R.string.player_tracks), color = Color.White) }
                    Spacer(Modifier.width(8.dp))
                }
                TextButton(onClick = onShowSubtitles) { Text(stringResource(R.string.player_subtitles), color = Color.White) }
            }
        }
    }
}

/** Seconds as m:ss, or h:mm:ss from an hour on. */
internal fun formatPlaybackTime(seconds: Double): String {
    // Negative input is clamped to 0, and fractions are dropped by toLong, so 59.9 seconds counts
    // as 59.
    val total = seconds.coerceAtLeast(0.0).toLong()
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    // Examples: 3725.9 gives total 3725, so h=1, m=2, s=5, and the result is "1:02:05". 125 gives
    // "2:05", and 600 gives "10:00". Minutes are zero-padded only when hours are shown.
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
