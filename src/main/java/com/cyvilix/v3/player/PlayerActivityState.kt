/*
 * Holds observable Compose state for player fullscreen mode and brightness override.
 */
package com.cyvilix.v3.player

import androidx.compose.runtime.mutableStateOf

class PlayerActivityState {
    var isPlayerFullscreen = mutableStateOf(false)
    var brightnessOverride = mutableStateOf<Float?>(null)
}
