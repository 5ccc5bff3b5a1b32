/*
 * Turns a fraction of the current duration into an absolute mpv seek.
 */
package com.cyvilix.v3.player

import android.util.Log

internal class SeekToFractionTask(
    private val player: MPVPlayer,
    private val fraction: Float,
) : Runnable {
    override fun run() {
        if (player.isDisposed.get()) return
        try {
            val dur = MPVLib.getPropertyDouble(player.handle, "duration") ?: 0.0
            // Zero or unknown duration and non-finite fractions seek nowhere; 0.25 of 600 s seeks
            // to 150 s, and 1.4 clamps to 1.
            if (!(dur <= 0 || fraction.isInfinite() || fraction.isNaN())) {
                val target = dur * fraction.coerceIn(0f, 1f)
                MPVLib.commandString(player.handle, "seek $target absolute")
            }
        } catch (e: Throwable) {
            Log.e("MPVPlayer", "mpvQueue", e)
        }
    }
}
