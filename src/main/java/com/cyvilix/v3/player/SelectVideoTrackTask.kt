/*
 * Sets mpv's vid to the chosen track id and mirrors it into the current video track flow; nothing
 * runs once the player is disposed.
 */
package com.cyvilix.v3.player

import android.util.Log

internal class SelectVideoTrackTask(
    private val player: MPVPlayer,
    private val id: Int,
) : Runnable {
    override fun run() {
        if (player.isDisposed.get()) return
        try {
            MPVLib.setPropertyLong(player.handle, "vid", id.toLong())
            player._currentVideoTrackId.value = id
        } catch (e: Throwable) {
            Log.e("MPVPlayer", "mpvQueue", e)
        }
    }
}
