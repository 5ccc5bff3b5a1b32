/*
 * Sets any named mpv property to a string value; name and value pass through as given, and nothing
 * runs once the player is disposed.
 */
package com.cyvilix.v3.player

import android.util.Log

internal class SetSubtitlePropertyTask(
    private val player: MPVPlayer,
    private val name: String,
    private val value: String,
) : Runnable {
    override fun run() {
        if (player.isDisposed.get()) return
        try {
            MPVLib.setPropertyString(player.handle, name, value)
        } catch (e: Throwable) {
            Log.e("MPVPlayer", "mpvQueue", e)
        }
    }
}
