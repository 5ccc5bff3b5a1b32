/*
 * Starts playback from an ordered route plan on the mpv queue. It clears scheduled reentry, route
 * retries and the direct-fallback flag, then opens a MediaRouteSession over the plan. It wraps the
 * session's first candidate in a PendingLoad and either applies it at once or holds it until a
 * surface is attached. When the session yields no first candidate, a timeout message is published
 * instead of loading.
 */
package com.cyvilix.v3.player

import android.util.Log
import com.cyvilix.v3.R
import com.cyvilix.v3.player.MPVPlayer.PendingLoad

/** Starts a new route session for the supplied route plan and loads its first candidate. */
internal class MPVPlayerLoadRoutesRunnable(private val player: MPVPlayer, private val plan: List<RouteCandidate>, private val contentId: String, private val play: Boolean, private val startSeconds: Double?, private val liveLowLatency: Boolean, private val routePlanFactory: (() -> List<RouteCandidate>?)?) : Runnable {
    override fun run() {
        if (player.isDisposed.get()) return
        try {
            player.cancelP2pReentry()
            player.cancelLiveRouteCycleRetry()
            player.directFallbackScheduled.set(false)
            player.resetRenderedFrameProbe(resetErrors = true)
            val session = MediaRouteSession(plan, contentId)
            val first = session.start()
            // A null first candidate ends the run with only the failure message set, so no load is
            // left pending.
            if (first == null) {
                player._playbackFailureMessage.value = player.appContext.getString(R.string.error_timeout)
                return
            }
            val pending = PendingLoad(
                url = first.url,
                directFallbackUrl = null,
                session = session,
                candidate = first,
                play = play,
                startPositionSeconds = startSeconds,
                liveLowLatency = liveLowLatency,
                routePlanFactory = routePlanFactory,
                contentId = contentId
            )
            // The decision rests on hasSurface and on whether the attached surface is still valid;
            // a deferred load is applied by the attach runnable once a surface is bound.
            if (shouldDeferLoadForSurface(player.hasSurface, player.attachedSurface?.isValid == true)) {
                player.pendingLoad = pending
            } else {
                player.applyLoadNow(pending)
            }
        } catch (t: Throwable) {
            Log.e("MPVPlayer", "mpvQueue", t)
        }
    }
}
