package com.cyvilix.v3.player

import android.util.Log

/** Schedules P2P re-entry for the currently active load, if available, on the mpv render queue. */
internal class MPVPlayerEventP2pReentryRunnable(private val player: MPVPlayer) : Runnable {
    override fun run() {
        if (player.isDisposed.get()) return
        try {
            // Without an active load there is nothing to re-enter, so this is a no-op.
            player.activeLoad?.let { player.scheduleP2pReentryIfAvailable(it) }
        } catch (t: Throwable) {
            Log.e("MPVPlayer", "mpvQueue", t)
        }
    }
}
