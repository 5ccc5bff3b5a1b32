/*
 * Steps through an ordered plan of route candidates for one content id, trying one candidate at a
 * time. start picks the first candidate that the shared MediaRouteManager circuit allows. onError
 * (before playback) and onPlaybackStalled (during playback) report the current route as failed and
 * move to the next allowed candidate, while onPlaying reports success. Each outcome appends a
 * RouteAttempt, timed from when that candidate was chosen. Once cancelled, the playing, error and
 * stall callbacks change nothing.
 */
package com.cyvilix.v3.player

/** Sequential advance through the route plan (one route per step). */
class MediaRouteSession(
    private val plan: List<RouteCandidate>,
    private val contentId: String,
    private val clock: () -> Long = { System.currentTimeMillis() }
) {
    var state: PlaybackRouteState = PlaybackRouteState.IDLE
        private set
    private val _attempts = mutableListOf<RouteAttempt>()
    val attempts: List<RouteAttempt> get() = _attempts

    // -1 means no candidate has been chosen, so currentCandidate is null until start finds an
    // allowed one.
    private var index = -1
    // Reset whenever a new candidate is chosen, and read by record to compute the attempt's start
    // and duration.
    private var attemptStartedAt = 0L

    val currentCandidate: RouteCandidate? get() = plan.getOrNull(index)

    fun start(): RouteCandidate? {
        if (plan.isEmpty()) {
            state = PlaybackRouteState.FAILED
            return null
        }
        // If the circuit blocks every route, this returns -1, so the session fails and index stays
        // -1.
        index = nextAllowedIndex(0)
        if (index < 0) {
            state = PlaybackRouteState.FAILED
            return null
        }
        attemptStartedAt = clock()
        state = plan[index].route.tryingState()
        return plan[index]
    }

    fun onPlaying() {
        if (state == PlaybackRouteState.CANCELLED) return
        val c = currentCandidate ?: return
        record(c, "playing", null, null, false)
        MediaRouteManager.routeSucceeded(c.route)
        state = PlaybackRouteState.PLAYING
    }

    /** Advance past the current route (skipping any closed by the circuit). Returns
     *  the next route to try, or null (state=FAILED) when exhausted. */
    fun onError(errorCode: String? = null, timedOut: Boolean = false): RouteCandidate? {
        if (state == PlaybackRouteState.PLAYING || state == PlaybackRouteState.CANCELLED) return null
        // With no current candidate (start found none), the error goes straight to FAILED and
        // nothing is recorded.
        val c = currentCandidate ?: run { state = PlaybackRouteState.FAILED; return null }
        // For plan [A,B,C] with A failing and B's circuit closed, this returns 2, so C is tried
        // and B is skipped without a record.
        val nextIndex = nextAllowedIndex(index + 1)
        val next = plan.getOrNull(nextIndex)
        MediaRouteManager.routeFailed(c.route)
        if (c.route == MediaRoute.P2P_LOCAL) {
            P2pDiagnostics.event(
                "FALLBACK from=P2P_LOCAL to=${next?.route ?: "NONE"} reason=${if (timedOut) "TIMEOUT" else "PLAYER_ERROR"} error=${errorCode ?: "UNAVAILABLE"}"
            )
        }
        record(
            c, "failed", errorCode,
            fallback = if (next != null) "advance_to_${next.route}" else "no_more_routes",
            timedOut = timedOut
        )
        // On exhaustion, index is left on the failed candidate, so currentCandidate still returns
        // it.
        if (next == null) {
            state = PlaybackRouteState.FAILED
            return null
        }
        index = nextIndex
        attemptStartedAt = clock()
        state = next.route.tryingState()
        return next
    }

    /**
     * Stall response while playing: marks the current route failed and advances
     * to the next allowed route. Returns null when not playing or when the plan
     * is exhausted (state=FAILED).
     */
    fun onPlaybackStalled(errorCode: String = "playback_stalled"): RouteCandidate? {
        // Outside PLAYING, including after cancel, a stall returns null and changes nothing.
        if (state != PlaybackRouteState.PLAYING) return null
        val c = currentCandidate ?: run { state = PlaybackRouteState.FAILED; return null }
        val nextIndex = nextAllowedIndex(index + 1)
        val next = plan.getOrNull(nextIndex)
        MediaRouteManager.routeFailed(c.route)
        if (c.route == MediaRoute.P2P_LOCAL) {
            P2pDiagnostics.event(
                "FALLBACK from=P2P_LOCAL to=${next?.route ?: "NONE"} reason=PLAYER_ERROR error=$errorCode"
            )
        }
        // Every stall is recorded with timedOut true, and its diagnostic reason is always
        // PLAYER_ERROR.
        record(
            c,
            "failed",
            errorCode,
            fallback = if (next != null) "advance_to_${next.route}" else "no_more_routes",
            timedOut = true
        )
        if (next == null) {
            state = PlaybackRouteState.FAILED
            return null
        }
        index = nextIndex
        attemptStartedAt = clock()
        state = next.route.tryingState()
        return next
    }

    /** First index at or after [from] whose route the circuit currently allows, or -1. */
    private fun nextAllowedIndex(from: Int): Int {
        for (i in from until plan.size) {
            if (MediaRouteManager.circuitAllows(plan[i].route)) return i
        }
        return -1
    }

    fun cancel() {
        // A cancelled attempt is recorded only if a candidate is current; a playing session cannot
        // be cancelled.
        if (state == PlaybackRouteState.PLAYING || state == PlaybackRouteState.CANCELLED) return
        currentCandidate?.let { record(it, "cancelled", null, "cancelled", false) }
        state = PlaybackRouteState.CANCELLED
    }

    private fun record(
        c: RouteCandidate,
        result: String,
        code: String?,
        fallback: String?,
        timedOut: Boolean
    ) {
        // The duration is clamped at zero, so a clock that moves backwards yields 0, not a
        // negative value.
        val now = clock()
        _attempts.add(
            RouteAttempt(
                route = c.route,
                contentId = contentId,
                startedAtMs = attemptStartedAt,
                durationMs = (now - attemptStartedAt).coerceAtLeast(0),
                result = result,
                errorCode = code,
                fallbackReason = fallback,
                timedOut = timedOut
            )
        )
    }
}
