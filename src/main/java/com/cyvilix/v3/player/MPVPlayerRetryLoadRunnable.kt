package com.cyvilix.v3.player

import android.util.Log
import com.cyvilix.v3.player.MPVPlayer.PendingLoad

/** Applies the prepared [retry] load on the mpv render queue. */
internal class MPVPlayerRetryLoadRunnable(private val player: MPVPlayer, private val retry: PendingLoad) : Runnable {
    override fun run() {
        // A retry queued before disposal is dropped once the player is disposed.
        if (player.isDisposed.get()) return
        try {
            // Runs on the queue so the retry is serialized with other player commands.
            player.applyLoadNow(retry)
        } catch (t: Throwable) {
            // The exception is logged instead of thrown, so it stays out of the queue.
            Log.e("MPVPlayer", "mpvQueue", t)
        }
    }
}
