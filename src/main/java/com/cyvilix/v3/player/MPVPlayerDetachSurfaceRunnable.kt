/*
 * Undoes a surface attachment on the mpv queue only when the destroyed Surface is the attached
 * one: it moves the active load into pendingLoad, stops playback, clears the surface state and
 * resets the rendered-frame probe.
 */
package com.cyvilix.v3.player

import android.util.Log
import android.view.Surface

/** Detaches the currently attached [surface] from libmpv, preserving the active load as pending. */
internal class MPVPlayerDetachSurfaceRunnable(private val player: MPVPlayer, private val surface: Surface) : Runnable {
    override fun run() {
        if (player.isDisposed.get()) return
        try {
            if (!shouldDetachSurface(player.attachedSurface, surface)) {
                Log.i("MPVPlayer", "Ignoring stale Surface destruction callback")
                return
            }
            // Keeping the active load as pending lets the attach runnable apply it again once a
            // new surface is bound.
            player.activeLoad?.let { player.pendingLoad = it }
            runCatching { MPVLib.command(player.handle, arrayOf("stop")) }
                .onFailure { Log.w("MPVPlayer", "Unable to stop playback before Surface detach", it) }
            player.hasSurface = false
            player.attachedSurface = null
            player.resetRenderedFrameProbe(resetErrors = true)
            P2pDiagnostics.event("MPV_SURFACE_DETACHED loadDeferred=${player.pendingLoad != null}")
        } catch (t: Throwable) {
            Log.e("MPVPlayer", "mpvQueue", t)
        }
    }
}
