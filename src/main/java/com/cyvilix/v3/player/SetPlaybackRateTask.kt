/*
 * Writes the requested speed to mpv's speed property on the queue unless the player is disposed;
 * errors are only logged.
 */
package com.cyvilix.v3.player

import android.util.Log

internal class SetPlaybackRateTask(
    private val player: MPVPlayer,
    private val value: Double,
) : Runnable {
    override fun run() {
        if (player.isDisposed.get()) return
        try {
            MPVLib.setPropertyDouble(player.handle, "speed", value)
        } catch (e: Throwable) {
            Log.e("MPVPlayer", "mpvQueue", e)
        }
    }
}
