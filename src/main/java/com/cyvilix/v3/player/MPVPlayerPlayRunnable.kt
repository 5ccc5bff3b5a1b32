package com.cyvilix.v3.player

import android.util.Log

/** Resumes playback and restarts an EOF file from the beginning on the mpv render queue. */
internal class MPVPlayerPlayRunnable(private val player: MPVPlayer) : Runnable {
    override fun run() {
        if (player.isDisposed.get()) return
        try {
            // A file stopped at its end would not play on unpause, so it is rewound to the start
            // first.
            if (MPVLib.getPropertyBoolean(player.handle, "eof-reached") == true) {
                MPVLib.commandString(player.handle, "seek 0 absolute")
            }
            player.setPaused(false)
        } catch (t: Throwable) {
            Log.e("MPVPlayer", "mpvQueue", t)
        }
    }
}
