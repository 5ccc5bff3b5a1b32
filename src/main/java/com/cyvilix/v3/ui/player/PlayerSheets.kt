package com.cyvilix.v3.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvilix.v3.R
import com.cyvilix.v3.player.MPVPlayer
import com.cyvilix.v3.ui.design.tokens.IzColor

/** How subtitles are drawn; each field maps to one mpv property (see [subtitleProperties]). */
data class SubtitleStyle(
    val fontSize: Int = 55,
    val outline: Boolean = true,
    val background: Boolean = false,
    val italic: Boolean = false,
    val delaySeconds: Double = 0.0,
)

/** The mpv properties (name to value) that draw subtitles in [style]; the delay goes apart. */
internal fun subtitleProperties(style: SubtitleStyle): List<Pair<String, String>> = listOf(
    "sub-font-size" to style.fontSize.toString(),
    "sub-border-size" to if (style.outline) "3" else "0",
    "sub-back-color" to if (style.background) "#99000000" else "#00000000",
    "sub-italic" to if (style.italic) "yes" else "no",
)

/**
 * The video, audio and subtitle tracks of the file; the current one of each is checked. A choice
 * is applied at once and the sheet stays open.
 */
@Composable
internal fun PlayerTracksSheet(
    videoTracks: List<MPVPlayer.TrackInfo>,
    audioTracks: List<MPVPlayer.TrackInfo>,
    subtitleTracks: List<MPVPlayer.TrackInfo>,
    currentVideo: Int,
    currentAudio: Int,
    currentSubtitle: Int,
    onSelectVideo: (Int) -> Unit,
    onSelectAudio: (Int) -> Unit,
    onSelectSubtitle: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    PlayerSheet(stringResource(R.string.player_tracks), onDismiss) {
        // A single video track is no choice, so the section shows only with two or more.
        if (videoTracks.size > 1) TrackSection(stringResource(R.string.player_section_video), videoTracks, currentVideo, onSelectVideo)
        if (audioTracks.isNotEmpty()) TrackSection(stringResource(R.string.player_section_audio), audioTracks, currentAudio, onSelectAudio)
        // Only "off" is no choice either.
        if (subtitleTracks.size > 1) TrackSection(stringResource(R.string.player_section_subtitles), subtitleTracks, currentSubtitle, onSelectSubtitle)
    }
}

/** Subtitle track (or off), then the style: font size, outline, background, italic and delay. */
@Composable
internal fun PlayerSubtitleSheet(
    subtitleTracks: List<MPVPlayer.TrackInfo>,
    currentSubtitle: Int,
    style: SubtitleStyle,
    onSelectSubtitle: (Int) -> Unit,
    onStyleChange: (SubtitleStyle) -> Unit,
    onDismiss: () -> Unit,
) {
    PlayerSheet(stringResource(R.string.subtitle_sheet_title), onDismiss) {
        TrackSection(stringResource(R.string.player_section_subtitles), subtitleTracks, currentSubtitle, onSelectSubtitle)
        StepperRow(stringResource(R.string.subtitle_font_size), style.fontSize.toString(),
            onMinus = { onStyleChange(style.copy(fontSize = (style.fontSize - 5).coerceAtLeast(20))) },
            onPlus = { onStyleChange(style.copy(fontSize = (style.fontSize + 5).coerceAtMost(120))) })
        SwitchRow(stringResource(R.string.subtitle_outline), style.outline) { onStyleChange(style.copy(outline = it)) }
        SwitchRow(stringResource(R.string.subtitle_background), style.background) { onStyleChange(style.copy(background = it)) }
        SwitchRow(stringResource(R.string.subtitle_italic), style.italic) { onStyleChange(style.copy(italic = it)) }
        StepperRow(stringResource(R.string.subtitle_delay_seconds), "%.1f".format(style.delaySeconds),
            onMinus = { onStyleChange(style.copy(delaySeconds = Math.round((style.delaySeconds - 0.1) * 10) / 10.0)) },
            onPlus = { onStyleChange(style.copy(delaySeconds = Math.round((style.delaySeconds + 0.1) * 10) / 10.0)) })
    }
}

// A panel at the bottom of the player over a dimmed video; a tap outside closes it.
@Composable
private fun PlayerSheet(title: String, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)).clickable(onClick = onDismiss)) {
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .heightIn(max = 420.dp)
                .background(IzColor.surface, RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                // Taps inside the panel must not reach the dismissing backdrop.
                .clickable(enabled = false) {}
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            Text(title, color = IzColor.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

@Composable
private fun TrackSection(label: String, tracks: List<MPVPlayer.TrackInfo>, current: Int, onSelect: (Int) -> Unit) {
    Text(label, color = IzColor.textSecondary, fontSize = 13.sp, modifier = Modifier.padding(top = 12.dp, bottom = 4.dp))
    tracks.forEach { track ->
        Row(
            Modifier.fillMaxWidth().clickable { onSelect(track.id) }.padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(24.dp)) {
                if (track.id == current) Icon(Icons.Filled.Check, null, tint = IzColor.primary)
            }
            Column(Modifier.padding(start = 8.dp)) {
                Text(track.title, color = IzColor.textPrimary, fontSize = 15.sp)
                track.detail?.let { Text(it, color = IzColor.muted, fontSize = 12.sp) }
            }
        }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = IzColor.textPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
private fun StepperRow(label: String, value: String, onMinus: () -> Unit, onPlus: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(label, color = IzColor.textPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
        TextButton(onClick = onMinus) { Text("−", color = IzColor.textPrimary, fontSize = 18.sp) }
        Text(value, color = IzColor.textPrimary, fontSize = 15.sp)
        TextButton(onClick = onPlus) { Text("+", color = IzColor.textPrimary, fontSize = 18.sp) }
        Spacer(Modifier.size(0.dp))
    }
}
