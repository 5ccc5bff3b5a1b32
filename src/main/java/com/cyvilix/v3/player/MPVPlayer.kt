/*
 * Plays media through mpv and recovers failed loads by walking a plan of routes. Most control
 * calls only post tasks to the single-thread queue, and mpv callbacks write observed properties
 * straight into the state flows while posting all other work. applyLoadNow parks a load until a
 * valid surface exists, otherwise issues loadfile and arms a per-route timeout. Timeouts, error or
 * live end-of-file events, loopback auth errors in the log and a frozen-frame probe feed
 * onLoadFailed, whose steps the top-level predicates decide. Delayed work compares activeLoad by
 * identity, so callbacks for a replaced load do nothing.
 */
package com.cyvilix.v3.player

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import android.view.Surface
import com.cyvilix.v3.R
import java.util.Locale
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// Samples an 8x8 grid of pixels and stores each one's approximate luma, scaled to 0..63.
private fun Bitmap.videoFrameFingerprint(): IntArray {
    val grid = 8
    val values = IntArray(grid * grid)
    var out = 0
    for (row in 0 until grid) {
        // Samples the centre of each of the 8x8 cells; for a 64-pixel-high bitmap row 7 maps to
        // 7.5*64/8 = 60, and coerceIn keeps very small bitmaps inside bounds.
        val y = ((row + 0.5f) * height / grid).toInt().coerceIn(0, height - 1)
        for (col in 0 until grid) {
            val x = ((col + 0.5f) * width / grid).toInt().coerceIn(0, width - 1)
            val pixel = getPixel(x, y)
            val r = (pixel shr 16) and 0xff
            val g = (pixel shr 8) and 0xff
            val b = pixel and 0xff
            // The three weights add up to 256, so shr 8 leaves 0..255 and shr 2 leaves 0..63; a
            // white pixel gives 256*255 shr 8 = 255, then 63.
            values[out++] = (r * 54 + g * 183 + b * 19) shr 8 shr 2
        }
    }
    return values
}

/**
 * Compares the mean absolute per-cell difference with minimumMeanLumaDelta; with 64 cells a summed
 * difference of 96 gives exactly 1.5 and counts as different, while 95 does not.
 */
internal fun renderedFramesAreMeaningfullyDifferent(
    previous: IntArray,
    current: IntArray,
    minimumMeanLumaDelta: Double = 1.5,
): Boolean {
    // Mismatched sizes or empty arrays count as different, which resets the frozen-frame timer in
    // probeRenderedFrame instead of extending it.
    if (previous.size != current.size || previous.isEmpty()) return true
    var total = 0L
    for (i in previous.indices) {
        total += abs(previous[i] - current[i]).toLong()
    }
    return total.toDouble() / previous.size.toDouble() >= minimumMeanLumaDelta
}

/**
 * Classifies a path by the first matching segment after dropping the query and lowercasing:
 * "/HLS/seg1.ts?t=1" gives "SEGMENT", a path holding both "/live/" and "/hls/" gives "LIVE", and
 * null or blank gives "NONE".
 */
internal fun loopbackPathKind(path: String?): String {
    val normalized = path?.substringBefore('?')?.lowercase(Locale.ROOT).orEmpty()
    return when {
        normalized.isBlank() -> "NONE"
        normalized.startsWith("/live/") || "/live/" in normalized -> "LIVE"
        normalized.startsWith("/auth/") || "/auth/" in normalized -> "AUTH"
        normalized.startsWith("/hls/") || "/hls/" in normalized -> "SEGMENT"
        else -> "OTHER"
    }
}

/**
 * Allows a startup retry only while the local P2P route has not yet started playing; with the
 * default of 8, p2pAttempt values 0 to 7 retry and 8 stops.
 */
internal fun shouldRetryP2pStartup(
    route: MediaRoute?,
    wasPlaybackPipelinePrimed: Boolean,
    retryCount: Int,
    maxRetries: Int = 8,
    p2pAllowed: Boolean = true,
): Boolean = p2pAllowed && route == MediaRoute.P2P_LOCAL && !wasPlaybackPipelinePrimed && retryCount < maxRetries

/**
 * Only the local P2P route gets the HLS demuxer forced through the loadfile options.
 */
internal fun shouldForceLavfHls(route: MediaRoute?): Boolean =
    route == MediaRoute.P2P_LOCAL

internal fun shouldRefreshP2pAuthFromLog(
    route: MediaRoute?,
    activePlayerUrl: String?,
    prefix: String,
    text: String,
): Boolean {
    if (route != MediaRoute.P2P_LOCAL) return false
    val line = "$prefix $text".lowercase(Locale.ROOT)
    val url = "$activePlayerUrl $line".lowercase(Locale.ROOT)
    val localHttpErrorContext = url.contains("/auth/") &&
        (url.contains("127.0.0.1") || url.contains("localhost"))
    val httpErrorLine = line.contains("400") &&
        (line.contains("bad request") || line.contains("http error") || line.contains("server returned"))
    return localHttpErrorContext && httpErrorLine
}

/**
 * Unlike the startup retry this needs playback to have started; with the default maxRestarts of 1
 * only recoveryAttempts 0 gets a refreshed P2P URL.
 */
internal fun shouldRefreshP2pAfterPlaybackError(
    route: MediaRoute?,
    wasPlaybackPipelinePrimed: Boolean,
    sameRouteRestartCount: Int,
    maxRestarts: Int = 1,
    p2pAllowed: Boolean = true,
): Boolean = p2pAllowed && route == MediaRoute.P2P_LOCAL && wasPlaybackPipelinePrimed && sameRouteRestartCount < maxRestarts

/**
 * Re-entry polling needs all five: a live load, on the emergency direct route, able to rebuild its
 * plan, with a content id, and with P2P allowed.
 */
internal fun shouldScheduleP2pReentry(
    isLive: Boolean,
    route: MediaRoute?,
    hasRoutePlanFactory: Boolean,
    hasContentId: Boolean,
    p2pAllowed: Boolean,
): Boolean = isLive &&
    route == MediaRoute.DIRECT_EMERGENCY &&
    hasRoutePlanFactory &&
    hasContentId &&
    p2pAllowed

/**
 * Same-route retries cover only live loads that have a route which is not local P2P; with the
 * default 2, recoveryAttempts 0 and 1 retry and 2 moves on.
 */
internal fun shouldRetryCurrentRouteLoad(
    route: MediaRoute?,
    isLive: Boolean,
    retryCount: Int,
    maxRetries: Int = 2,
): Boolean = isLive && route != null && route != MediaRoute.P2P_LOCAL && retryCount < maxRetries

/**
 * Turns the frame probe off when hardware or board mentions "mediatek" or has a word of "mt" plus
 * digits, such as "mt6765"; null values count as empty and pass.
 */
internal fun isRenderedFrameProbeSafe(
    hardware: String?,
    board: String?,
): Boolean {
    val signature = "${hardware.orEmpty()} ${board.orEmpty()}".lowercase(Locale.ROOT)
    return !signature.contains("mediatek") && !Regex("(^|\\s)mt\\d+").containsMatchIn(signature)
}

internal fun isP2pReentryReady(connected: Boolean, peers: Int): Boolean =
    connected && peers > 0

/**
 * Backoff by attempt number: 0 or 1 gives 5 s, 2 gives 15 s, 3 gives 30 s, and 4 or more stays at
 * 60 s.
 */
internal fun liveRouteCycleRetryDelayMs(attempt: Int): Long =
    when {
        attempt <= 1 -> 5_000L
        attempt == 2 -> 15_000L
        attempt == 3 -> 30_000L
        else -> 60_000L
    }

/**
 * The first re-entry poll comes 2 s after scheduling; later ones, after a poll found no usable
 * plan, come every 15 s.
 */
internal fun p2pReentryPollDelayMs(waitingForPeer: Boolean): Long =
    if (waitingForPeer) 15_000L else 2_000L

internal fun shouldDeferLoadForSurface(
    hasSurface: Boolean,
    surfaceIsValid: Boolean,
): Boolean = !hasSurface || !surfaceIsValid

/**
 * Compares by identity, so destroying a surface other than the attached one, or one while nothing
 * is attached, leaves the attachment alone.
 */
internal fun shouldDetachSurface(attached: Any?, destroyed: Any?): Boolean =
    attached != null && attached === destroyed

internal fun shouldRecoverEndedPlaybackInWatchdog(
    isLive: Boolean,
    ended: Boolean,
): Boolean = isLive && ended

/**
 * mpv errors always enter recovery, end-of-file only for live loads; callers pass liveLowLatency
 * as the live flag.
 */
internal fun shouldRecoverTerminalEndFile(
    isLive: Boolean,
    isError: Boolean,
    isEof: Boolean,
): Boolean = isError || (isLive && isEof)

/**
 * The mpv player. Every call is posted to one "mpvQueue" thread, which alone applies loads and
 * touches the route state; mpv's events come in on its own thread and are handed to that queue.
 * The UI reads the state flows.
 */
class MPVPlayer(app: Application) {
    /**
     * One load as applied to mpv: its URL, the route session and candidate it belongs to (null for
     * a plain [load]), and the retry counters the recovery steps advance.
     */
    data class PendingLoad(
        val url: String,
        val directFallbackUrl: String? = null,
        val session: MediaRouteSession? = null,
        val candidate: RouteCandidate? = null,
        val play: Boolean = true,
        val startPositionSeconds: Double? = null,
        val liveLowLatency: Boolean = false,
        val routePlanFactory: (() -> List<RouteCandidate>?)? = null,
        // Holds the content id of a route-plan load.
        val contentId: String? = null,
        val recoveryAttempts: Int = 0,
        val p2pAttempt: Int = 0,
    )

    /** A video, audio or subtitle track; id -1 is "subtitles off". */
    data class TrackInfo(
        val id: Int,
        val title: String,
        val detail: String? = null,
        val lang: String? = null,
    )

    internal val appContext: Context = app.applicationContext
    // Checked at the start of queued work; once set, post drops new tasks and guarded bodies
    // return early.
    internal val isDisposed = AtomicBoolean(false)
    // Kept apart from isDisposed because invalidate may set that first, and dispose must still
    // destroy mpv once.
    private val destroyed = AtomicBoolean(false)
    // One thread runs all queued and scheduled work serially, which the unsynchronized route
    // fields rely on; as a daemon it does not keep the process alive.
    private val mpvQueue = ScheduledThreadPoolExecutor(1) { r ->
        Thread(r, "mpvQueue").apply { isDaemon = true }
    }.apply {
        // Scheduled retries must not keep the queue alive after dispose.
        executeExistingDelayedTasksAfterShutdownPolicy = false
        // Cancelled retry, timeout and probe futures leave the queue at once instead of waiting
        // out their delay.
        removeOnCancelPolicy = true
    }
    // The native handle lives as long as the player and is passed to every MPVLib call, including
    // those in the task classes.
    internal val handle: Long = MPVLib.create(appContext)

    // The fields below are touched only on mpvQueue.
    @Volatile internal var attachedSurface: Surface? = null
    // Together with attachedSurface's validity it decides in applyLoadNow whether a load starts or
    // is parked.
    @Volatile internal var hasSurface = false
    // Holds the latest load parked for lack of a surface; a newer one overwrites it.
    @Volatile internal var pendingLoad: PendingLoad? = null
    // Volatile because logMessage reads it on mpv's thread; scheduled callbacks compare it by
    // identity to learn whether they still belong to the current load.
    @Volatile internal var activeLoad: PendingLoad? = null
    // Set by the first PLAYBACK_RESTART of a load and cleared on each new load or failure;
    // onLoadFailed chooses startup or playback recovery by it.
    @Volatile internal var playbackPipelinePrimed = false
    // Lets the direct fallback fire at most once until startRoutePlan or the live cycle retry
    // re-arms it.
    internal val directFallbackScheduled = AtomicBoolean(false)
    private var routeTimeout: ScheduledFuture<*>? = null
    private var routeRetry: ScheduledFuture<*>? = null
    private var liveRouteCycleRetry: ScheduledFuture<*>? = null
    // Counts consecutive live route-cycle retries for the backoff; reset when playback starts or
    // the retry is cancelled.
    private var liveRouteCycleAttempt = 0
    private var p2pReentry: ScheduledFuture<*>? = null
    // The load instance whose loopback authorization was already refreshed; copies are new
    // instances, so a reloaded copy may refresh once more.
    private var p2pAuthRefreshedFor: PendingLoad? = null
    private var renderedFrameProbe: ScheduledFuture<*>? = null
    private var lastFrameFingerprint: IntArray? = null
    private var frozenForMs = 0L
    // Only logged; it survives reloads unless resetRenderedFrameProbe gets resetErrors = true.
    private var frozenFrameRecoveries = 0
    private val renderedFrameProbeSafe = isRenderedFrameProbeSafe(Build.HARDWARE, Build.BOARD)
    // The last RECENT_LOG_LINES mpv log lines, filled on mpv's thread and read on the queue, hence
    // the locking; playbackErrorMessage scans them for HTTP statuses.
    private val recentLogs = ArrayDeque<String>()

    private val _isPaused = MutableStateFlow(false)
    val isPaused: StateFlow<Boolean> = _isPaused.asStateFlow()
    private val _position = MutableStateFlow(0.0)
    val position: StateFlow<Double> = _position.asStateFlow()
    private val _duration = MutableStateFlow(0.0)
    val duration: StateFlow<Double> = _duration.asStateFlow()
    private val _isSeekable = MutableStateFlow(false)
    val isSeekable: StateFlow<Boolean> = _isSeekable.asStateFlow()
    // The track flows are internal so the select tasks can write them right after changing mpv's
    // selection.
    internal val _videoTracks = MutableStateFlow<List<TrackInfo>>(emptyList())
    val videoTracks: StateFlow<List<TrackInfo>> = _videoTracks.asStateFlow()
    internal val _audioTracks = MutableStateFlow<List<TrackInfo>>(emptyList())
    val audioTracks: StateFlow<List<TrackInfo>> = _audioTracks.asStateFlow()
    internal val _subtitleTracks = MutableStateFlow<List<TrackInfo>>(emptyList())
    val subtitleTracks: StateFlow<List<TrackInfo>> = _subtitleTracks.asStateFlow()
    internal val _currentVideoTrackId = MutableStateFlow(-1)
    val currentVideoTrackId: StateFlow<Int> = _currentVideoTrackId.asStateFlow()
    internal val _currentAudioTrackId = MutableStateFlow(-1)
    val currentAudioTrackId: StateFlow<Int> = _currentAudioTrackId.asStateFlow()
    internal val _currentSubtitleTrackId = MutableStateFlow(-1)
    val currentSubtitleTrackId: StateFlow<Int> = _currentSubtitleTrackId.asStateFlow()
    // onLoadFailed sets it only after every recovery step is spent; applyLoadNow and
    // onPlaybackRestart clear it.
    internal val _playbackFailureMessage = MutableStateFlow<String?>(null)
    val playbackFailureMessage: StateFlow<String?> = _playbackFailureMessage.asStateFlow()

    // One object serves as both event and log observer; it runs on mpv's thread, so it only sets
    // flow values and posts the rest to the queue.
    private val events = object : MPVLib.EventObserver, MPVLib.LogObserver {
        override fun eventProperty(property: String) {
            // track-list is observed without a format, so its changes arrive here and trigger a
            // queued reload of the track lists.
            if (property == "track-list") reloadTrackList()
        }

        override fun eventProperty(property: String, value: Long) = Unit

        override fun eventProperty(property: String, value: Boolean) {
            when (property) {
                "pause" -> _isPaused.value = value
                "seekable" -> _isSeekable.value = value
            }
        }

        override fun eventProperty(property: String, value: Double) {
            when (property) {
                "time-pos" -> _position.value = value
                "duration" -> _duration.value = value
            }
        }

        override fun eventProperty(property: String, value: String) = Unit

        // The queue runs both tasks in post order, so the re-entry runnable sees whatever state
        // onPlaybackRestart left.
        override fun event(eventId: Int) {
            when (eventId) {
                MPVLib.MpvEvent.PLAYBACK_RESTART -> {
                    post { onPlaybackRestart() }
                    post(MPVPlayerEventP2pReentryRunnable(this@MPVPlayer))
                }
            }
        }

        override fun endFile(reason: Int, error: Int) {
            post { onEndFile(reason, error) }
        }

        override fun logMessage(prefix: String, level: Int, text: String) {
            // Trimmed to RECENT_LOG_LINES, so the 21st line evicts the oldest.
            synchronized(recentLogs) {
                recentLogs.addLast("[$prefix] ${text.trim()}")
                while (recentLogs.size > RECENT_LOG_LINES) recentLogs.removeFirst()
            }
            val load = activeLoad ?: return
            if (shouldRefreshP2pAuthFromLog(load.candidate?.route, load.url, prefix, text)) {
                // Posted so the refresh runs on the queue and checks activeLoad again there.
                post { refreshP2pAuthorization(load) }
            }
        }
    }

    init {
        // Options go in before MPVLib.init; the observers registered after it feed the events
        // object.
        MPVLib.setOptionString(handle, "vo", "gpu")
        MPVLib.setOptionString(handle, "hwdec", "mediacodec-copy")
        // Keeps the last frame at the end, so eof-reached is set and play() can rewind.
        MPVLib.setOptionString(handle, "keep-open", "yes")
        MPVLib.init(handle)
        MPVLib.addObserver(handle, events)
        MPVLib.addLogObserver(handle, events)
        // FLAG and DOUBLE properties arrive through the Boolean and Double callbacks, which update
        // the flows.
        MPVLib.observeProperty(handle, "pause", MPVLib.MpvFormat.FLAG)
        MPVLib.observeProperty(handle, "time-pos", MPVLib.MpvFormat.DOUBLE)
        MPVLib.observeProperty(handle, "duration", MPVLib.MpvFormat.DOUBLE)
        MPVLib.observeProperty(handle, "seekable", MPVLib.MpvFormat.FLAG)
        MPVLib.observeProperty(handle, "track-list", MPVLib.MpvFormat.NONE)
    }

    // Once the executor is shut down, execute throws a rejection, which runCatching drops.
    private fun post(task: Runnable) {
        if (isDisposed.get()) return
        runCatching { mpvQueue.execute(task) }
    }

    // Queue work of the player's own: skipped once disposed, errors logged like the runnables do.
    private fun guarded(task: () -> Unit) = Runnable {
        if (isDisposed.get()) return@Runnable
        try {
            task()
        } catch (t: Throwable) {
            Log.e(TAG, "mpvQueue", t)
        }
    }

    private fun post(task: () -> Unit) = post(guarded(task))

    // Returns the future so callers can cancel it; the guarded body does nothing if the player is
    // disposed before it fires.
    private fun schedule(delayMs: Long, task: () -> Unit): ScheduledFuture<*> =
        mpvQueue.schedule(guarded(task), delayMs, TimeUnit.MILLISECONDS)

    // The controls below only enqueue a task; their effects land later on mpvQueue, in the order
    // of the calls.
    fun load(
        url: String,
        directFallbackUrl: String? = null,
        play: Boolean = true,
        startSeconds: Double? = null,
        liveLowLatency: Boolean = false,
    ) = post(MPVPlayerLoadRunnable(this, url, directFallbackUrl, play, startSeconds, liveLowLatency))

    fun loadRoutes(
        plan: List<RouteCandidate>,
        contentId: String,
        play: Boolean = true,
        startSeconds: Double? = null,
        liveLowLatency: Boolean = false,
        routePlanFactory: (() -> List<RouteCandidate>?)? = null,
    ) = post(MPVPlayerLoadRoutesRunnable(this, plan, contentId, play, startSeconds, liveLowLatency, routePlanFactory))

    fun play() = post(MPVPlayerPlayRunnable(this))

    fun pause() = post(MPVPlayerPauseRunnable(this))

    fun seek(seconds: Double) = post(SeekTask(this, seconds))

    fun jumpRelative(seconds: Int) = post(MPVPlayerJumpRelativeRunnable(this, seconds))

    fun seekToFraction(fraction: Float) = post(SeekToFractionTask(this, fraction))

    fun selectVideoTrack(id: Int) = post(SelectVideoTrackTask(this, id))

    fun selectAudioTrack(id: Int) = post(SelectAudioTrackTask(this, id))

    fun selectSubtitleTrack(id: Int) = post(SelectSubtitleTrackTask(this, id))

    fun setPlaybackRate(value: Double) = post(SetPlaybackRateTask(this, value))

    fun setVolume(value: Double) = post(SetVolumeTask(this, value))

    fun setSubtitleDelay(seconds: Double) = post(SetSubtitleDelayTask(this, seconds))

    fun setSubtitleProperty(name: String, value: String) = post(SetSubtitlePropertyTask(this, name, value))

    fun attachSurface(surface: Surface) = post(MPVPlayerAttachSurfaceRunnable(surface, this))

    fun detachSurface(surface: Surface) = post(MPVPlayerDetachSurfaceRunnable(this, surface))

    fun reloadTrackList() = post(MPVPlayerReloadTrackListRunnable(this))

    // Updates the flow at once instead of waiting for the observed pause change, so readers see
    // the new state immediately.
    internal fun setPaused(paused: Boolean) {
        MPVLib.setPropertyBoolean(handle, "pause", paused)
        _isPaused.value = paused
    }

    /** Hands [load] to mpv now, or parks it as pending while there is no valid surface. */
    internal fun applyLoadNow(load: PendingLoad) {
        // Parking replaces any earlier pending load and skips everything below, so the previous
        // load's timers keep running until a load is really applied.
        if (shouldDeferLoadForSurface(hasSurface, attachedSurface?.isValid == true)) {
            pendingLoad = load
            return
        }
        // Clears the previous load's timeout, pending retry and re-entry poll so none of them acts
        // on this one.
        cancelRouteTimeout()
        routeRetry?.cancel(false)
        routeRetry = null
        cancelP2pReentry()
        // resetErrors = false keeps the frozen-frame recovery count across reloads.
        resetRenderedFrameProbe(resetErrors = false)
        // Replaced before loadfile, so events and log lines from now on match this load and stale
        // callbacks fail their identity checks.
        activeLoad = load
        playbackPipelinePrimed = false
        _playbackFailureMessage.value = null
        _position.value = 0.0
        _duration.value = 0.0
        _isSeekable.value = false
        // Clearing the buffer limits error classification to this load's lines.
        synchronized(recentLogs) { recentLogs.clear() }
        val route = load.candidate?.route
        Log.i(TAG, "Loading route=${route ?: "SINGLE"} attempt=${load.recoveryAttempts} p2pAttempt=${load.p2pAttempt}")
        P2pDiagnostics.playerState("LOADING")
        // A start of 12.5 s, low latency and the local P2P route give
        // "start=12.5,profile=low-latency,demuxer-lavf-format=hls"; a start of 0 or less is left
        // out.
        val options = buildList {
            load.startPositionSeconds?.takeIf { it > 0.0 }?.let { add("start=$it") }
            if (load.liveLowLatency) add("profile=low-latency")
            if (shouldForceLavfHls(route)) add("demuxer-lavf-format=hls")
        }.joinToString(",")
        // Pause is set before loadfile, so a load with play = false opens paused.
        setPaused(!load.play)
        MPVLib.command(
            handle,
            if (options.isEmpty()) arrayOf("loadfile", load.url, "replace")
            else arrayOf("loadfile", load.url, "replace", "-1", options)
        )
        // Only route candidates get a timeout; with timeoutMs 10000 and no playback start within
        // 10 s the load fails with "timeout", unless another load took over.
        load.candidate?.let { candidate ->
            routeTimeout = schedule(candidate.timeoutMs) {
                routeTimeout = null
                if (activeLoad === load && !playbackPipelinePrimed) {
                    Log.w(TAG, "Route ${candidate.route} timed out after ${candidate.timeoutMs} ms")
                    onLoadFailed(load, "timeout", timedOut = true, error = null)
                }
            }
        }
    }

    private fun cancelRouteTimeout() {
        routeTimeout?.cancel(false)
        routeTimeout = null
    }

    // The first PLAYBACK_RESTART of a load means its pipeline runs; later ones are seeks.
    private fun onPlaybackRestart() {
        val load = activeLoad ?: return
        // Later restarts of the same load return here, so the session hears of playback once.
        if (playbackPipelinePrimed) return
        playbackPipelinePrimed = true
        cancelRouteTimeout()
        // Resets the backoff, so the next exhausted live plan waits 5 s again.
        liveRouteCycleAttempt = 0
        _playbackFailureMessage.value = null
        load.session?.onPlaying()
        Log.i(TAG, "Playback started route=${load.candidate?.route ?: "SINGLE"}")
        P2pDiagnostics.playerState("PLAYING")
        scheduleRenderedFrameProbe(load)
    }

    private fun onEndFile(reason: Int, error: Int) {
        val load = activeLoad ?: return
        val isError = reason == MPVLib.EndFileReason.ERROR
        val isEof = reason == MPVLib.EndFileReason.EOF
        // An EOF on a non-live load ends quietly, one on a live load fails as "live_eof" with no
        // error code, and other reasons return here.
        if (!shouldRecoverTerminalEndFile(load.liveLowLatency, isError, isEof)) return
        onLoadFailed(load, if (isError) "mpv_error_$error" else "live_eof", timedOut = false, error = error.takeIf { isError })
    }

    /**
     * The recovery ladder for a failed load: P2P startup retries, a P2P tracker/loopback refresh,
     * same-route retries for live, the next route of the plan, the direct fallback URL, and at
     * last the error text (with a live route-cycle retry behind it).
     */
    private fun onLoadFailed(load: PendingLoad, code: String, timedOut: Boolean, error: Int?) {
        cancelRouteTimeout()
        resetRenderedFrameProbe(resetErrors = false)
        val route = load.candidate?.route
        // Read before clearing, since startup and playback failures take different steps below.
        val wasPrimed = playbackPipelinePrimed
        playbackPipelinePrimed = false
        // False for every route but local P2P, which turns both P2P steps off for other routes.
        val p2pAllowed = route == MediaRoute.P2P_LOCAL && SwarmCloudManager.isCurrentStreamP2pAllowed()
        Log.w(TAG, "Load failed route=${route ?: "SINGLE"} code=$code primed=$wasPrimed")
        // Timeouts skip this; an mpv error before playback at p2pAttempt 3 reloads the same load
        // after 1 s with p2pAttempt 4.
        if (!timedOut && shouldRetryP2pStartup(route, wasPrimed, load.p2pAttempt, p2pAllowed = p2pAllowed)) {
            retryLater(load.copy(p2pAttempt = load.p2pAttempt + 1), P2P_STARTUP_RETRY_DELAY_MS)
            return
        }
        // A refresh without a URL falls through to the later steps; a refreshed URL is applied by
        // a posted task with recoveryAttempts raised by one.
        if (shouldRefreshP2pAfterPlaybackError(route, wasPrimed, load.recoveryAttempts, p2pAllowed = p2pAllowed)) {
            val refreshed = SwarmCloudManager.recoverCurrentStream(code).playbackUrl
            if (refreshed != null) {
                post(P2pRecoveryLoadTask(this, load.copy(recoveryAttempts = load.recoveryAttempts + 1), refreshed))
                return
            }
        }
        // A live direct load failing at recoveryAttempts 1 is reloaded after 2 s as attempt 2,
        // keeping its session and candidate.
        if (shouldRetryCurrentRouteLoad(route, load.liveLowLatency, load.recoveryAttempts)) {
            retryLater(load.copy(recoveryAttempts = load.recoveryAttempts + 1), SAME_ROUTE_RETRY_DELAY_MS)
            return
        }
        val session = load.session
        // A playing session reports a stall, any other an error; either returns the next candidate
        // or null when nothing is left, and a load without a session gets null.
        val next = when {
            session == null -> null
            session.state == PlaybackRouteState.PLAYING -> session.onPlaybackStalled(code)
            else -> session.onError(code, timedOut)
        }
        if (next != null) {
            post(MPVPlayerNextRouteRunnable(this, load, next))
            return
        }
        val direct = load.directFallbackUrl
        // Skipped when the fallback equals the failing URL; compareAndSet lets one fallback
        // through until it is re-armed.
        if (direct != null && direct != load.url && directFallbackScheduled.compareAndSet(false, true)) {
            post(DirectFallbackLoadTask(this, load, direct))
            return
        }
        // Only here is the error text shown; live loads then schedule a cycle retry.
        _playbackFailureMessage.value = playbackErrorMessage(error)
        P2pDiagnostics.playerState("FAILED")
        if (load.liveLowLatency) scheduleLiveRouteCycleRetry(load)
    }

    // Keeps one pending retry by cancelling the earlier one; applyLoadNow also cancels it.
    private fun retryLater(retry: PendingLoad, delayMs: Long) {
        routeRetry?.cancel(false)
        routeRetry = mpvQueue.schedule(MPVPlayerRetryLoadRunnable(this, retry), delayMs, TimeUnit.MILLISECONDS)
    }

    private fun playbackErrorMessage(error: Int?): String {
        val logs = synchronized(recentLogs) { recentLogs.joinToString("\n") }.lowercase(Locale.ROOT)
        // Order matters: a null error (timeouts, ended live streams, frozen frames) maps to the
        // timeout text, and HTTP statuses in the log win over mpv codes, so LOADING_FAILED with
        // "http error 404" logged reports not found.
        val message = when {
            error == null -> R.string.error_timeout
            "http error 401" in logs -> R.string.mpv_error_unauthorized
            "http error 403" in logs -> R.string.mpv_error_forbidden
            "http error 404" in logs -> R.string.mpv_error_not_found
            error == MPVLib.MpvError.NOTHING_TO_PLAY -> R.string.mpv_error_nothing_to_play
            error == MPVLib.MpvError.UNKNOWN_FORMAT -> R.string.mpv_error_unsupported
            error == MPVLib.MpvError.AO_INIT_FAILED || error == MPVLib.MpvError.VO_INIT_FAILED -> R.string.mpv_error_av_init
            error == MPVLib.MpvError.LOADING_FAILED -> R.string.mpv_error_check_network
            else -> R.string.mpv_error_playback_init
        }
        return appContext.getString(message)
    }

    // A live load whose routes are all spent starts the plan over at 5/15/30/60 s.
    private fun scheduleLiveRouteCycleRetry(load: PendingLoad) {
        liveRouteCycleRetry?.cancel(false)
        // The count rises before the delay is picked: the first exhausted plan waits 5 s, the
        // fourth and later 60 s.
        liveRouteCycleAttempt++
        val delay = liveRouteCycleRetryDelayMs(liveRouteCycleAttempt)
        Log.i(TAG, "Live route cycle retry #$liveRouteCycleAttempt in $delay ms")
        liveRouteCycleRetry = schedule(delay) {
            liveRouteCycleRetry = null
            if (activeLoad !== load) return@schedule
            val plan = load.routePlanFactory?.invoke()
            // Without a new plan or content id the same load is retried with counters zeroed and
            // the fallback re-armed; otherwise a fresh session starts.
            if (plan.isNullOrEmpty() || load.contentId == null) {
                directFallbackScheduled.set(false)
                applyLoadNow(load.copy(recoveryAttempts = 0, p2pAttempt = 0))
            } else {
                startRoutePlan(plan, load)
            }
        }
    }

    internal fun cancelLiveRouteCycleRetry() {
        liveRouteCycleRetry?.cancel(false)
        liveRouteCycleRetry = null
        liveRouteCycleAttempt = 0
    }

    private fun startRoutePlan(plan: List<RouteCandidate>, template: PendingLoad) {
        // A template without contentId starts nothing.
        val session = MediaRouteSession(plan, template.contentId ?: return)
        val first = session.start()
        // A session with no first candidate makes a live load schedule the next cycle with a
        // longer wait.
        if (first == null) {
            if (template.liveLowLatency) scheduleLiveRouteCycleRetry(template)
            return
        }
        // Each new plan re-arms the direct fallback and starts both counters at zero.
        directFallbackScheduled.set(false)
        applyLoadNow(
            template.copy(url = first.url, session = session, candidate = first, recoveryAttempts = 0, p2pAttempt = 0)
        )
    }

    /** While a live load plays on the direct route, polls for P2P peers to move back onto P2P. */
    internal fun scheduleP2pReentryIfAvailable(load: PendingLoad) {
        // One poll chain at a time, and only for the active load after playback started.
        if (p2pReentry != null || activeLoad !== load || !playbackPipelinePrimed) return
        val contentId = load.contentId
        val p2pAllowed = contentId != null && MediaRouteManager.decide("live", contentId).allowed
        if (!shouldScheduleP2pReentry(load.liveLowLatency, load.candidate?.route, load.routePlanFactory != null, contentId != null, p2pAllowed)) return
        pollP2pReentry(load, waitingForPeer = false)
    }

    private fun pollP2pReentry(load: PendingLoad, waitingForPeer: Boolean) {
        // Clears its slot first so the next poll can be stored; the chain ends when another load
        // is active or applyLoadNow cancels it.
        p2pReentry = schedule(p2pReentryPollDelayMs(waitingForPeer)) {
            p2pReentry = null
            if (activeLoad !== load) return@schedule
            val stats = SwarmCloudManager.snapshot()
            // The plan factory is called only with a connected swarm that has peers; the plan must
            // start with local P2P, or polling goes on every 15 s.
            val plan = if (isP2pReentryReady(stats.connected, stats.peers)) load.routePlanFactory?.invoke() else null
            if (plan == null || plan.firstOrNull()?.route != MediaRoute.P2P_LOCAL) {
                pollP2pReentry(load, waitingForPeer = true)
                return@schedule
            }
            Log.i(TAG, "P2P re-entry with peers=${stats.peers}")
            // startRoutePlan goes through applyLoadNow, which cancels any further re-entry poll.
            startRoutePlan(plan, load)
        }
    }

    internal fun cancelP2pReentry() {
        p2pReentry?.cancel(false)
        p2pReentry = null
    }

    // An HTTP 400 on the loopback's /auth/ path means the loopback authorization expired.
    private fun refreshP2pAuthorization(load: PendingLoad) {
        // At most one refresh per load instance; the reload is a copy, so a new 400 on it may
        // refresh again.
        if (activeLoad !== load || p2pAuthRefreshedFor === load) return
        p2pAuthRefreshedFor = load
        // A null result leaves the load as it is.
        val refreshed = SwarmCloudManager.refreshCurrentLoopbackAuthorization("mpv_http_400") ?: return
        post(P2pRecoveryLoadTask(this, load, refreshed))
    }

    private fun scheduleRenderedFrameProbe(load: PendingLoad) {
        // Each run is one shot; probeRenderedFrame schedules the next.
        if (!renderedFrameProbeSafe || !load.liveLowLatency) return
        renderedFrameProbe?.cancel(false)
        renderedFrameProbe = schedule(RENDERED_FRAME_PROBE_INTERVAL_MS) { probeRenderedFrame(load) }
    }

    // Compares a small fingerprint of the rendered frame with the previous one; a live picture that
    // stays the same while playing counts as frozen.
    private fun probeRenderedFrame(load: PendingLoad) {
        // This run is the fired future, so the slot is cleared before a successor is stored.
        renderedFrameProbe = null
        if (activeLoad !== load || !playbackPipelinePrimed) return
        // While paused nothing is checked and the probe only reschedules.
        if (!_isPaused.value) {
            // keep-open leaves eof-reached set at the end, so an ended live stream fails here as
            // "live_ended".
            val ended = MPVLib.getPropertyBoolean(handle, "eof-reached") == true
            if (shouldRecoverEndedPlaybackInWatchdog(load.liveLowLatency, ended)) {
                onLoadFailed(load, "live_ended", timedOut = true, error = null)
                return
            }
            // A failed grab gives null, which resets frozenForMs below.
            val fingerprint = MPVLib.grabThumbnail(handle, FRAME_PROBE_DIMENSION)?.videoFrameFingerprint()
            val previous = lastFrameFingerprint
            // The first probe only stores a fingerprint; four unchanged comparisons in a row reach
            // 4*2000 = 8000 ms, so recovery starts about 10 s after the first probe.
            frozenForMs = if (fingerprint != null && previous != null && !renderedFramesAreMeaningfullyDifferent(previous, fingerprint)) {
                frozenForMs + RENDERED_FRAME_PROBE_INTERVAL_MS
            } else {
                0L
            }
            lastFrameFingerprint = fingerprint
            if (frozenForMs >= FROZEN_FRAME_RECOVERY_MS) {
                // Recovery is posted and the probe not rescheduled; a reload starts a new probe
                // once it plays.
                post(MPVPlayerFrozenFrameRecoveryRunnable(this, load, frozenForMs))
                return
            }
        }
        scheduleRenderedFrameProbe(load)
    }

    internal fun recoverFrozenVideoFrame(load: PendingLoad, stalledForMs: Long) {
        frozenFrameRecoveries++
        Log.w(TAG, "Frozen video frame for $stalledForMs ms (recovery #$frozenFrameRecoveries)")
        // timedOut = true makes the ladder skip the P2P startup retry.
        onLoadFailed(load, "frozen_frame", timedOut = true, error = null)
    }

    // Dropping the fingerprint makes the next probe chain start from a fresh comparison.
    internal fun resetRenderedFrameProbe(resetErrors: Boolean) {
        renderedFrameProbe?.cancel(false)
        renderedFrameProbe = null
        lastFrameFingerprint = null
        frozenForMs = 0L
        if (resetErrors) frozenFrameRecoveries = 0
    }

    /** Stops playback and marks the player dead, so queued and scheduled work does nothing more. */
    fun invalidate() {
        // Only the first call stops mpv; the flag also turns queued tasks and later posts into
        // no-ops.
        if (!isDisposed.compareAndSet(false, true)) return
        // A failing stop is ignored so teardown goes on.
        runCatching { MPVLib.command(handle, arrayOf("stop")) }
    }

    /** Releases mpv; safe to call more than once. */
    fun dispose() {
        invalidate()
        // isDisposed may already be set by invalidate, so this flag decides whether destroy is
        // still due.
        if (!destroyed.compareAndSet(false, true)) return
        runCatching {
            // execute is used directly because post refuses work once disposed; destroy runs on
            // the queue after the tasks already queued, and shutdown drops delayed ones.
            mpvQueue.execute { runCatching { MPVLib.destroy(handle) } }
            mpvQueue.shutdown()
        }
    }

    private companion object {
        const val TAG = "MPVPlayer"
        const val RECENT_LOG_LINES = 20
        const val P2P_STARTUP_RETRY_DELAY_MS = 1_000L
        const val SAME_ROUTE_RETRY_DELAY_MS = 2_000L
        const val RENDERED_FRAME_PROBE_INTERVAL_MS = 2_000L
        const val FROZEN_FRAME_RECOVERY_MS = 8_000L
        const val FRAME_PROBE_DIMENSION = 64
    }
}
