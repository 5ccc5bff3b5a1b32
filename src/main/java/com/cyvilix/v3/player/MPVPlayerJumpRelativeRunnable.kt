package com.cyvilix.v3.player

import android.util.Log

/** Seeks relative to the current playback position on the mpv render queue. */
internal class MPVPlayerJumpRelativeRunnable(private val player: MPVPlayer, private val seconds: Int) : Runnable {
    override fun run() {
        if (player.isDisposed.get()) return
        try {
            // A negative value seeks backwards; zero leaves the position unchanged.
            MPVLib.commandString(player.handle, "seek $seconds relative")
        } catch (t: Throwable) {
            Log.e("MPVPlayer", "mpvQueue", t)
        }
    }
}
