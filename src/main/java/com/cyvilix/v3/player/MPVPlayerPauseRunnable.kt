/*
 * Pauses playback on the mpv queue through setPaused; it does nothing once the player is disposed
 * and logs any thrown error.
 */
package com.cyvilix.v3.player

import android.util.Log

/** Pauses playback on the mpv render queue. */
internal class MPVPlayerPauseRunnable(private val player: MPVPlayer) : Runnable {
    override fun run() {
        if (player.isDisposed.get()) return
        try {
            player.setPaused(true)
        } catch (t: Throwable) {
            Log.e("MPVPlayer", "mpvQueue", t)
        }
    }
}
