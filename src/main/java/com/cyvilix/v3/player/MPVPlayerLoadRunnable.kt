/*
 * Starts playback of one URL on the mpv queue without a route session. It cancels scheduled
 * reentry and retries, clears the fallback flag and resets the probe, then applies the load or
 * defers it until a surface exists.
 */
package com.cyvilix.v3.player

import android.util.Log
import com.cyvilix.v3.player.MPVPlayer.PendingLoad
import com.cyvilix.v3.util.CredentialRedactor

/** Loads a single playback URL on the mpv render queue. */
internal class MPVPlayerLoadRunnable(private val player: MPVPlayer, private val url: String, private val directFallbackUrl: String?, private val play: Boolean, private val startSeconds: Double?, private val liveLowLatency: Boolean) : Runnable {
    override fun run() {
        if (player.isDisposed.get()) return
        try {
            player.cancelP2pReentry()
            player.cancelLiveRouteCycleRetry()
            player.directFallbackScheduled.set(false)
            player.resetRenderedFrameProbe(resetErrors = true)
            // A fallback equal to the primary URL is dropped, so the load carries a fallback only
            // when it differs from the URL being loaded.
            val fallbackUrl = directFallbackUrl
                ?.takeIf { it != url }
            val pending = PendingLoad(url, fallbackUrl, startPositionSeconds = startSeconds, play = play, liveLowLatency = liveLowLatency)
            if (shouldDeferLoadForSurface(player.hasSurface, player.attachedSurface?.isValid == true)) {
                // The URL passes through CredentialRedactor before it is logged.
                Log.i("MPVPlayer", CredentialRedactor.redact("load() before surface ready — deferring url=$url"))
                player.pendingLoad = pending
            } else {
                player.applyLoadNow(pending)
            }
        } catch (t: Throwable) {
            Log.e("MPVPlayer", "mpvQueue", t)
        }
    }
}
