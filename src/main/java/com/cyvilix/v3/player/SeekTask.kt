/*
 * Seeks mpv to an absolute position in seconds on the player's queue; disposed players are skipped
 * and thrown errors only logged.
 */
package com.cyvilix.v3.player

import android.util.Log

internal class SeekTask(
    private val player: MPVPlayer,
    private val seconds: Double,
) : Runnable {
    override fun run() {
        if (player.isDisposed.get()) return
        try {
            MPVLib.commandString(player.handle, "seek $seconds absolute")
        } catch (e: Throwable) {
            Log.e("MPVPlayer", "mpvQueue", e)
        }
    }
}
