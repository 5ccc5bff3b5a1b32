/*
 * Runs on the mpv queue after a stall and acts only if the load captured at request time is still
 * the active one.
 */
package com.cyvilix.v3.player

import android.util.Log
import com.cyvilix.v3.player.MPVPlayer.PendingLoad

/** Recovers a frozen frame if the same live low-latency load is still active, otherwise resets the probe. */
internal class MPVPlayerFrozenFrameRecoveryRunnable(private val player: MPVPlayer, private val loadAtRequest: PendingLoad, private val stalledForMs: Long) : Runnable {
    override fun run() {
        if (player.isDisposed.get()) return
        try {
            val active = player.activeLoad
            // Recovery needs a matching URL, a live low-latency load and a primed pipeline; any
            // other case, including no active load, only resets the probe and keeps its error
            // counts.
            if (active != null && active.url == loadAtRequest.url &&
                active.liveLowLatency &&
                player.playbackPipelinePrimed
            ) {
                player.recoverFrozenVideoFrame(active, stalledForMs)
            } else {
                player.resetRenderedFrameProbe(resetErrors = false)
            }
        } catch (t: Throwable) {
            Log.e("MPVPlayer", "mpvQueue", t)
        }
    }
}
