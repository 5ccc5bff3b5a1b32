package com.cyvilix.v3.player

import android.graphics.Bitmap
import java.util.Locale
import kotlin.math.abs

// Samples an 8x8 grid of pixels and stores each one's approximate luma, scaled to 0..63.
private fun Bitmap.videoFrameFingerprint(): IntArray {
    val grid = 8
    val values = IntArray(grid * grid)
    var out = 0
    for (row in 0 until grid) {
        // Samples each cell's centre; the clamp keeps tiny bitmaps in bounds.
        val y = ((row + 0.5f) * height / grid).toInt().coerceIn(0, height - 1)
        for (col in 0 until grid) {
            val x = ((col + 0.5f) * width / grid).toInt().coerceIn(0, width - 1)
            val pixel = getPixel(x, y)
            val r = (pixel shr 16) and 0xff
            val g = (pixel shr 8) and 0xff
            val b = pixel and 0xff
            // Weights sum to 256, so shr 8 gives 0..255 luma and shr 2 gives 0..63; white is 63.
            values[out++] = (r * 54 + g * 183 + b * 19) shr 8 shr 2
        }
    }
    return values
}

internal fun renderedFramesAreMeaningfullyDifferent(
    previous: IntArray,
    current: IntArray,
    minimumMeanLumaDelta: Double = 1.5,
): Boolean {
    // Mismatched or empty fingerprints count as different rather than being compared.
    if (previous.size != current.size || previous.isEmpty()) return true
    var total = 0L
    for (i in previous.indices) {
        total += abs(previous[i] - current[i]).toLong()
    }
    // Mean absolute delta per cell; with 64 cells, a total of 96 reaches the 1.5 default.
    return total.toDouble() / previous.size.toDouble() >= minimumMeanLumaDelta
}

internal fun loopbackPathKind(path: String?): String {
    // Drops the query string so parameters can't match a path segment.
    val normalized = path?.substringBefore('?')?.lowercase(Locale.ROOT).orEmpty()
    return when {
        normalized.isBlank() -> "NONE"
        // Order matters: a path holding both /live/ and /auth/ is reported as LIVE.
        normalized.startsWith("/live/") || "/live/" in normalized -> "LIVE"
        normalized.startsWith("/auth/") || "/auth/" in normalized -> "AUTH"
        normalized.startsWith("/hls/") || "/hls/" in normalized -> "SEGMENT"
        else -> "OTHER"
    }
}

internal fun shouldRetryP2pStartup(
    route: MediaRoute?,
    wasPlaybackPipelinePrimed: Boolean,
    retryCount: Int,
    maxRetries: Int = 8,
    p2pAllowed: Boolean = true,
): Boolean = p2pAllowed && route == MediaRoute.P2P_LOCAL && !wasPlaybackPipelinePrimed && retryCount < maxRetries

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
    // The URL and log line are joined so /auth/ and the loopback host may appear in either.
    val url = "$activePlayerUrl $line".lowercase(Locale.ROOT)
    val localHttpErrorContext = url.contains("/auth/") &&
        (url.contains("127.0.0.1") || url.contains("localhost"))
    // Needs a 400 plus an HTTP error phrase, so a bare "400" elsewhere does not trigger.
    val httpErrorLine = line.contains("400") &&
        (line.contains("bad request") || line.contains("http error") || line.contains("server returned"))
    return localHttpErrorContext && httpErrorLine
}

internal fun shouldRefreshP2pAfterPlaybackError(
    route: MediaRoute?,
    wasPlaybackPipelinePrimed: Boolean,
    sameRouteRestartCount: Int,
    maxRestarts: Int = 1,
    p2pAllowed: Boolean = true,
): Boolean = p2pAllowed && route == MediaRoute.P2P_LOCAL && wasPlaybackPipelinePrimed && sameRouteRestartCount < maxRestarts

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

internal fun shouldRetryCurrentRouteLoad(
    route: MediaRoute?,
    isLive: Boolean,
    retryCount: Int,
    maxRetries: Int = 2,
): Boolean = isLive && route != null && route != MediaRoute.P2P_LOCAL && retryCount < maxRetries

internal fun isRenderedFrameProbeSafe(
    hardware: String?,
    board: String?,
): Boolean {
    val signature = "${hardware.orEmpty()} ${board.orEmpty()}".lowercase(Locale.ROOT)
    // Matches "mt" plus digits only at a word start, so "mt6765" matches but "smt1" does not.
    return !signature.contains("mediatek") && !Regex("(^|\\s)mt\\d+").containsMatchIn(signature)
}

internal fun isP2pReentryReady(connected: Boolean, peers: Int): Boolean =
    connected && peers > 0

internal fun liveRouteCycleRetryDelayMs(attempt: Int): Long =
    when {
        // Attempt 0 or below gets the same 5 s as attempt 1; from 4 on it stays at 60 s.
        attempt <= 1 -> 5_000L
        attempt == 2 -> 15_000L
        attempt == 3 -> 30_000L
        else -> 60_000L
    }

internal fun p2pReentryPollDelayMs(waitingForPeer: Boolean): Long =
    if (waitingForPeer) 15_000L else 2_000L

internal fun shouldDeferLoadForSurface(
    hasSurface: Boolean,
    surfaceIsValid: Boolean,
): Boolean = !hasSurface || !surfaceIsValid

internal fun shouldDetachSurface(attached: Any?, destroyed: Any?): Boolean =
    attached != null && attached === destroyed

internal fun shouldRecoverEndedPlaybackInWatchdog(
    isLive: Boolean,
    ended: Boolean,
): Boolean = isLive && ended

internal fun shouldRecoverTerminalEndFile(
    isLive: Boolean,
    isError: Boolean,
    isEof: Boolean,
): Boolean = isError || (isLive && isEof)
