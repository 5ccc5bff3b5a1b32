/*
 * Writes the subtitle delay in seconds to mpv's sub-delay property on the queue unless the player
 * is disposed; errors are only logged.
 */
package com.cyvilix.v3.player

import android.util.Log

internal class SetSubtitleDelayTask(
    private val player: MPVPlayer,
    private val seconds: Double,
) : Runnable {
    override fun run() {
        if (player.isDisposed.get()) return
        try {
            MPVLib.setPropertyDouble(player.handle, "sub-delay", seconds)
        } catch (e: Throwable) {
            Log.e("MPVPlayer", "mpvQueue", e)
        }
    }
}
