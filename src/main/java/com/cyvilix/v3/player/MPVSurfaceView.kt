package com.cyvilix.v3.player

import android.graphics.SurfaceTexture
import android.view.Surface
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * The video area: a render surface is attached to [player] while this is composed and detached
 * when it leaves, so a load waits for it and playback stops with it.
 */
@Composable
fun MPVSurfaceView(player: MPVPlayer, modifier: Modifier = Modifier) {
    // Remembered so that recomposition reuses one surface instead of attaching a new one each
    // time.
    val surface = remember { Surface(SurfaceTexture(0)) }
    // Keyed on player, so a new player gets the surface attached while the old player detaches it.
    DisposableEffect(player, surface) {
        player.attachSurface(surface)
        onDispose {
            // The surface is detached before it is released, so the player stops using it before
            // it is freed.
            player.detachSurface(surface)
            surface.release()
        }
    }
    Box(modifier.background(Color.Black))
}
