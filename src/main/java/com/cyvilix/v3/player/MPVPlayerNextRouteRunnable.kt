package com.cyvilix.v3.player

import android.util.Log
import com.cyvilix.v3.player.MPVPlayer.PendingLoad

/** Applies the [next] route candidate to the [current] load on the mpv render queue. */
internal class MPVPlayerNextRouteRunnable(private val player: MPVPlayer, private val current: PendingLoad, private val next: RouteCandidate) : Runnable {
    override fun run() {
        if (player.isDisposed.get()) return
        try {
            // The load keeps its other settings but takes the next candidate's URL. Recovery
            // attempts restart at 0 for the new route.
            player.applyLoadNow(
                current.copy(
                    url = next.url,
                    candidate = next,
                    recoveryAttempts = 0
                )
            )
        } catch (t: Throwable) {
            // The exception is logged instead of thrown, so it stays out of the queue.
            Log.e("MPVPlayer", "mpvQueue", t)
        }
    }
}
