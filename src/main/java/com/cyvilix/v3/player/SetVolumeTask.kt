package com.cyvilix.v3.player

import android.util.Log

internal class SetVolumeTask(
    private val owner: MPVPlayer,
    private val player: MPVPlayer,
    private val value: Double,
) : Runnable {
    override fun run() {
        if (owner.isDisposed.get()) return
        try {
            // Volume goes to mpv unchanged; this task does no clamping.
            MPVLib.setPropertyDouble(player.handle, "volume", value)
        } catch (e: Throwable) {
            Log.e("MPVPlayer", "mpvQueue", e)
        }
    }
}
