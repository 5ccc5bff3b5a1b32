/*
 * Runs a full-screen mpv playback session for one content id and connects it to Compose. A keyed
 * PlayerViewModel owns the player, whose StateFlows are collected here. Remembered local state
 * holds the overlay, sheet, gesture-feedback, volume and exit flags. DisposableEffects set up
 * fullscreen landscape, brightness reset, audio focus and a lifecycle pause; their dispose
 * handling comes from the Effect helpers or onDispose. LaunchedEffects hide the controls and the
 * feedback badge, push the subtitle style to mpv, and hand over to the next episode at the end.
 * Both ways of leaving, exitPlayer and playNextEpisode, check the exiting flag, so only the first
 * one acts.
 */
package com.cyvilix.v3.ui.player

import android.content.pm.ActivityInfo
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.cyvilix.v3.CyviLixApp
import com.cyvilix.v3.R
import com.cyvilix.v3.data.PlayerPreferences
import com.cyvilix.v3.player.LocalPlayerActivityState
import com.cyvilix.v3.player.MPVSurfaceView
import com.cyvilix.v3.player.PlayerAudioFocus
import com.cyvilix.v3.player.findActivity
import com.cyvilix.v3.ui.design.tokens.IzColor
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The full-screen player of a live channel, film, episode or M3U channel. The video fills the
 * screen in landscape; a tap shows the controls ([PlayerOverlay]) which hide again after a few
 * seconds of playback. A vertical drag on the left half sets the brightness, on the right half the
 * volume; a long press plays at double speed until released. Back closes an open sheet, else
 * leaves the player and restores the window. [onSelectAdjacentEpisode] opens the next episode
 * (from the overlay's button, or by itself when an episode ends).
 */
@Composable
fun PlayerScreen(
    playlistId: String,
    contentId: String,
    kind: PlayerViewModel.Kind,
    onBack: () -> Unit,
    onSelectAdjacentEpisode: ((String) -> Unit)? = null,
) {
    val context = LocalContext.current
    val app = context.applicationContext as CyviLixApp
    // findActivity can return null; every orientation request below uses ?. and is skipped when
    // there is no Activity.
    val activity = remember(context) { context.findActivity() }
    val activityState = LocalPlayerActivityState.current
    // Within the same ViewModelStoreOwner, the same kind, playlist and content id return the same
    // instance, so the player is not rebuilt on recomposition.
    val viewModel = rememberPlayerViewModel(app, playlistId, contentId, kind)
    val player = viewModel.player
    val scope = rememberCoroutineScope()

    // These stay as State holders rather than delegated values. They can then be passed to
    // PlayerOverlayContent and read where they are used. collectAsState without an initial value
    // requires each of these flows to be a StateFlow.
    val title = viewModel.title.collectAsState()
    val unavailable = viewModel.unavailable.collectAsState()
    val nextEpisodeId = viewModel.nextEpisodeId.collectAsState()
    val isPaused = player.isPaused.collectAsState()
    val isSeekable = player.isSeekable.collectAsState()
    val position = player.position.collectAsState()
    val duration = player.duration.collectAsState()
    val videoTracks = player.videoTracks.collectAsState()
    val audioTracks = player.audioTracks.collectAsState()
    val subtitleTracks = player.subtitleTracks.collectAsState()
    val currentVideo = player.currentVideoTrackId.collectAsState()
    val currentAudio = player.currentAudioTrackId.collectAsState()
    val currentSubtitle = player.currentSubtitleTrackId.collectAsState()
    val failure = player.playbackFailureMessage.collectAsState()

    // Set only by playNextEpisode and passed to FullscreenRestoreEffect, so that effect can tell
    // an episode handoff from a real exit.
    val isEpisodeHandoff = remember { mutableStateOf(false) }
    // Only changes of this timestamp matter: each new value is a key of the hide effect and
    // restarts its countdown.
    val lastInteraction = remember { mutableStateOf(System.currentTimeMillis()) }
    val overlayVisible = remember { mutableStateOf(true) }
    val showTracksSheet = remember { mutableStateOf(false) }
    val showSubtitleSheet = remember { mutableStateOf(false) }
    val subtitleStyle = remember { mutableStateOf(SubtitleStyle()) }
    val feedback = remember { mutableStateOf<GestureFeedback?>(null) }
    val speedBoost = remember { mutableStateOf(false) }
    // Starts at full volume here, whatever level the player actually has, so the first volume drag
    // moves from 1.0.
    val volume = remember { mutableStateOf(1f) }
    // Once true, it stays true for this composition. Every later exit or handoff request is
    // ignored.
    val exiting = remember { mutableStateOf(false) }

    // The player takes the whole screen in landscape; leaving restores portrait and the bars,
    // except when the next episode takes over.
    DisposableEffect(activity, activityState) {
        // The fullscreen flag is raised before landscape is requested. On dispose, the value from
        // FullscreenRestoreEffect is returned as this effect's result.
        activityState.isPlayerFullscreen.value = true
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        FullscreenRestoreEffect(isEpisodeHandoff, activityState, activity)
    }
    // Keyed only on activityState, so the brightness override is reset when the screen leaves
    // composition or the activity state changes.
    DisposableEffect(activityState) { BrightnessOverrideResetEffect(activityState) }
    // Losing audio focus pauses the player and regaining it resumes playback. The focus object is
    // rebuilt only when the player instance changes.
    val audioFocus = remember(player) { PlayerAudioFocus(context, player::pause, player::play) }
    DisposableEffect(audioFocus) {
        audioFocus.request()
        AudioFocusReleaseEffect(audioFocus)
    }
    // Leaving the app pauses, unless the settings keep playing in the background.
    val lifecycleOwner = LocalLifecycleOwner.current
    // continuePlayingInBackground is read when ON_STOP arrives, so a change to the setting during
    // playback is honoured.
    val playerPrefs = remember(context) { PlayerPreferences(context) }
    // The observer is registered again if the lifecycle owner or the player changes. onDispose
    // removes it, so a disposed screen no longer pauses the player.
    DisposableEffect(lifecycleOwner, player) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && !playerPrefs.continuePlayingInBackground.value) player.pause()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // The first call clears the fullscreen flag and requests portrait at once, then runs
    // exitPlayerRoutine in the composition scope. A second back press while that runs does
    // nothing.
    val exitPlayer: () -> Unit = {
        if (!exiting.value) {
            exiting.value = true
            activityState.isPlayerFullscreen.value = false
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            scope.launch { exitPlayerRoutine(activity, onBack) }
        }
    }
    // Does nothing when there is no episode callback or when an exit has already started.
    // isEpisodeHandoff is set before navigating, so it is already true when this screen's effects
    // are disposed.
    val playNextEpisode: (String) -> Unit = { episodeId ->
        if (onSelectAdjacentEpisode != null && !exiting.value) {
            exiting.value = true
            isEpisodeHandoff.value = true
            onSelectAdjacentEpisode(episodeId)
        }
    }

    // Back closes at most one thing per press, in this order: the tracks sheet, then the subtitles
    // sheet, then the player itself.
    BackHandler {
        when {
            showTracksSheet.value -> showTracksSheet.value = false
            showSubtitleSheet.value -> showSubtitleSheet.value = false
            else -> exitPlayer()
        }
    }

    // The controls hide after a while of playback without a touch; paused or failed they stay.
    LaunchedEffect(overlayVisible.value, lastInteraction.value, isPaused.value, failure.value) {
        // A change to any key cancels the pending delay and starts it again. A tap (a new
        // lastInteraction) therefore restarts the 4-second countdown, and pausing or a failure
        // cancels it.
        if (overlayVisible.value && !isPaused.value && failure.value == null) {
            delay(OVERLAY_HIDE_MS)
            overlayVisible.value = false
        }
    }
    // An episode that played to its end (mpv holds the last frame, paused) hands over to the next.
    val next = nextEpisodeId.value
    // Example: with duration 1500, a paused position of 1499.6 is at least 1499.5, so ended is
    // true. Paused at 700 it is false. A duration of 0 never counts as ended.
    val ended = duration.value > 0.0 && isPaused.value && position.value >= duration.value - END_TOLERANCE_SECONDS
    // Keyed on ended and next, so it fires when playback reaches its end, or when a next id
    // arrives while already ended. The exiting guard in playNextEpisode blocks a second handoff.
    LaunchedEffect(ended, next) {
        if (ended && next != null) playNextEpisode(next)
    }
    // Subtitle style changes reach mpv as they are made.
    LaunchedEffect(subtitleStyle.value) {
        // The whole property set is applied again on every style change. It also runs once at
        // start with the default SubtitleStyle, before any subtitle delay has been set.
        subtitleProperties(subtitleStyle.value).forEach { (name, value) -> player.setSubtitleProperty(name, value) }
        player.setSubtitleDelay(subtitleStyle.value.delaySeconds)
    }
    LaunchedEffect(feedback.value) {
        // Each new feedback value restarts the 1.2-second timer. While the speed boost is held the
        // badge stays, and the boost's release clears it in onPress.
        if (feedback.value != null && !speedBoost.value) {
            delay(FEEDBACK_HIDE_MS)
            feedback.value = null
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(player) {
                // A tap toggles the controls and stamps the interaction time, which restarts the
                // hide countdown when the controls become visible.
                detectTapGestures(
                    onTap = {
                        overlayVisible.value = !overlayVisible.value
                        lastInteraction.value = System.currentTimeMillis()
                    },
                    onPress = {
                        tryAwaitRelease()
                        if (speedBoost.value) {
                            // This runs after tryAwaitRelease returns, on release or cancel. The
                            // 2x rate set by onLongPress therefore lasts only while the finger
                            // stays down, and an ordinary tap changes nothing here.
                            speedBoost.value = false
                            viewModel.setPlaybackRate(1.0)
                            feedback.value = null
                        }
                    },
                    onLongPress = {
                        speedBoost.value = true
                        viewModel.setPlaybackRate(BOOST_RATE)
                        feedback.value = GestureFeedback.Speed(BOOST_RATE)
                    },
                )
            }
            .pointerInput(player) {
                // The side is chosen once at drag start from the x position. A drag that crosses
                // the middle keeps controlling what it began with.
                var brightnessSide = false
                detectVerticalDragGestures(
                    onDragStart = { offset -> brightnessSide = offset.x < size.width / 2f },
                ) { change, dragAmount ->
                    change.consume()
                    // y grows downward, so the value is negated to make an upward drag positive.
                    // Example: dragging up 300 px on a 1080 px tall view gives 300/1080*1.2, about
                    // 0.333.
                    val delta = -dragAmount / size.height * DRAG_SENSITIVITY
                    if (brightnessSide) {
                        // With no override yet, the drag starts from 0.5 brightness and the result
                        // is clamped to 0.01..1. Example: 0.5 + 0.333 gives about 0.833.
                        val level = ((activityState.brightnessOverride.value ?: DEFAULT_BRIGHTNESS) + delta).coerceIn(MIN_BRIGHTNESS, 1f)
                        activityState.brightnessOverride.value = level
                        feedback.value = GestureFeedback.Brightness(level)
                    } else {
                        // The result is clamped to 0..1 and sent to the view model on every drag
                        // movement, not only when the drag ends.
                        volume.value = (volume.value + delta).coerceIn(0f, 1f)
                        viewModel.setVolume(volume.value)
                        feedback.value = GestureFeedback.Volume(volume.value)
                    }
                }
            },
    ) {
        // The surface is drawn first, so the error text, the badge, the overlay and the sheets all
        // draw over the video.
        MPVSurfaceView(player, Modifier.fillMaxSize())

        val failureText = failure.value
        // The block shows when the item is marked unavailable or when the player reports a
        // failure. A failure message replaces the generic "try again later" line.
        if (unavailable.value || failureText != null) {
            Column(Modifier.align(Alignment.Center).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(stringResource(R.string.player_playback_unavailable), color = Color.White, fontSize = 18.sp)
                Text(
                    text = failureText ?: stringResource(R.string.player_try_again_later),
                    color = IzColor.textSecondary,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
        }

        // The badge is centred and drawn beneath the overlay and the sheets, but above the video
        // and the error text.
        feedback.value?.let { GestureFeedbackBadge(it, Modifier.align(Alignment.Center)) }

        AnimatedVisibility(visible = overlayVisible.value, enter = fadeIn(), exit = fadeOut()) {
            Box(Modifier.fillMaxSize()) {
                // PlayerOverlayContent is built from the State holders and callbacks, and Content
                // runs with it as the receiver.
                with(
                    PlayerOverlayContent(
                        isPaused, player, exitPlayer, title, isSeekable, position, duration,
                        videoTracks, audioTracks, subtitleTracks, lastInteraction, showTracksSheet, showSubtitleSheet,
                    )
                ) { Content() }
                // The next-episode button lives inside the overlay's visibility block, so it hides
                // together with the controls. It needs both a next id and a callback.
                if (next != null && onSelectAdjacentEpisode != null) {
                    Button(
                        onClick = { playNextEpisode(next) },
                        colors = ButtonDefaults.buttonColors(containerColor = IzColor.primary),
                        modifier = Modifier.align(Alignment.BottomStart).padding(16.dp),
                    ) { Text(stringResource(R.string.player_next_episode)) }
                }
            }
        }

        // The sheets are drawn last, above everything else. The tracks sheet writes selections
        // straight to the player through method references.
        if (showTracksSheet.value) {
            PlayerTracksSheet(
                videoTracks.value, audioTracks.value, subtitleTracks.value,
                currentVideo.value, currentAudio.value, currentSubtitle.value,
                onSelectVideo = player::selectVideoTrack,
                onSelectAudio = player::selectAudioTrack,
                onSelectSubtitle = player::selectSubtitleTrack,
                onDismiss = { showTracksSheet.value = false },
            )
        }
        if (showSubtitleSheet.value) {
            // A style change updates subtitleStyle, which restarts the subtitle LaunchedEffect and
            // sends the new values to mpv.
            PlayerSubtitleSheet(
                subtitleTracks.value, currentSubtitle.value, subtitleStyle.value,
                onSelectSubtitle = player::selectSubtitleTrack,
                onStyleChange = { subtitleStyle.value = it },
                onDismiss = { showSubtitleSheet.value = false },
            )
        }
    }
}

/** The view model of this player entry, kept by its navigation entry. */
@Composable
private fun rememberPlayerViewModel(
    app: CyviLixApp,
    playlistId: String,
    contentId: String,
    kind: PlayerViewModel.Kind,
): PlayerViewModel {
    // The key contains the kind, the playlist and the content id, so different items never share a
    // view model. The same item reuses the stored instance.
    val key = "player/$kind/$playlistId/$contentId"
    return viewModel(key = key) { PlayerViewModel(app, playlistId, contentId, kind) }
}

@Composable
private fun GestureFeedbackBadge(feedback: GestureFeedback, modifier: Modifier) {
    // Percentages are truncated: a level of 0.833 shows 83%. A speed rate of 2.0 shows "2.0x".
    val text = when (feedback) {
        is GestureFeedback.Brightness -> "${stringResource(R.string.player_brightness)} ${(feedback.value * 100).toInt()}%"
        is GestureFeedback.Volume -> "${stringResource(R.string.player_volume)} ${(feedback.value * 100).toInt()}%"
        is GestureFeedback.Speed -> "%.1fx".format(feedback.rate)
    }
    Text(
        text = text,
        color = Color.White,
        fontSize = 16.sp,
        modifier = modifier
            .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(12.dp))
            .padding(horizontal = 16.dp, vertical = 8.dp),
    )
}

/**
 * How long the controls stay visible after the last interaction while playback runs and has not
 * failed.
 */
private const val OVERLAY_HIDE_MS = 4_000L
/**
 * How long the brightness, volume or speed badge stays after its last change, unless the speed
 * boost is held.
 */
private const val FEEDBACK_HIDE_MS = 1_200L
/**
 * Seconds before the duration within which a paused position counts as the episode's end.
 */
private const val END_TOLERANCE_SECONDS = 0.5
/**
 * The playback rate set by a long press, then reset to 1.0 on release.
 */
private const val BOOST_RATE = 2.0
/**
 * The starting point for a brightness drag when no override is set yet.
 */
private const val DEFAULT_BRIGHTNESS = 0.5f
/**
 * The lowest level a brightness drag can reach, so the override never becomes exactly zero.
 */
private const val MIN_BRIGHTNESS = 0.01f
// A drag over the whole height moves a level by this much.
private const val DRAG_SENSITIVITY = 1.2f
