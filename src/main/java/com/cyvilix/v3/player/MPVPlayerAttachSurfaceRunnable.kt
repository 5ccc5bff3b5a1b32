/*
 * Binds a valid Surface to the player's libmpv handle on the mpv queue, records it, resets the
 * rendered-frame probe and then applies any load that was deferred while no surface existed.
 */
package com.cyvilix.v3.player

import android.util.Log
import android.view.Surface

/** Attaches the current [surface] to libmpv then flushes any pending load. */
internal class MPVPlayerAttachSurfaceRunnable(private val surface: Surface, private val player: MPVPlayer) : Runnable {
    override fun run() {
        if (player.isDisposed.get()) return
        try {
            if (!surface.isValid) {
                Log.w("MPVPlayer", "Ignoring invalid Surface attachment")
                return
            }
            val rc = MPVLib.attachSurface(player.handle, surface)
            // A negative code leaves hasSurface and attachedSurface untouched, so any pending load
            // stays deferred.
            if (rc < 0) {
                Log.w("MPVPlayer", "attachSurface rc=$rc (${MPVLib.errorString(rc)})")
                return
            }
            player.attachedSurface = surface
            player.hasSurface = true
            player.resetRenderedFrameProbe(resetErrors = true)
            Log.i("MPVPlayer", "Surface attached; flushing any pending load (pending=${player.pendingLoad != null})")
            player.pendingLoad?.let {
                // Cleared before applyLoadNow so the field no longer holds a load that is already
                // being applied.
                player.pendingLoad = null
                player.applyLoadNow(it)
            }
        } catch (t: Throwable) {
            Log.e("MPVPlayer", "mpvQueue", t)
        }
    }
}
