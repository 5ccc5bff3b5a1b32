package com.cyvilix.v3.player

import android.util.Log

internal class DirectFallbackLoadTask(
    private val player: MPVPlayer,
    private val current: MPVPlayer.PendingLoad,
    private val directUrl: String,
) : Runnable {
    override fun run() {
        // Skips all work once the player is disposed, since the task may run after teardown.
        if (player.isDisposed.get()) return
        try {
            // Retries the same load on the direct URL with routePlanFactory cleared, so the next attempt
            // has no route plan.
            player.applyLoadNow(current.copy(url = directUrl, routePlanFactory = null))
        } catch (e: Throwable) {
            Log.e("MPVPlayer", "mpvQueue", e)
        }
    }
}
