/*
 * Reapplies the current load on the queue with a refreshed P2P URL and its startup-retry count
 * reset to zero, unless the player is disposed.
 */
package com.cyvilix.v3.player

import android.util.Log

internal class P2pRecoveryLoadTask(
    private val player: MPVPlayer,
    private val current: MPVPlayer.PendingLoad,
    private val refreshedUrl: String,
) : Runnable {
    override fun run() {
        if (player.isDisposed.get()) return
        try {
            player.applyLoadNow(current.copy(url = refreshedUrl, p2pAttempt = 0))
        } catch (e: Throwable) {
            Log.e("MPVPlayer", "mpvQueue", e)
        }
    }
}
