package com.cyvilix.v3.ui.player

import android.app.Activity
import android.content.res.Configuration
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import kotlinx.coroutines.delay

internal suspend fun exitPlayerRoutine(activity: Activity?, onBack: () -> Unit) {
    // Give the activity up to 60 frames to rotate back to portrait before restoring the system bars.
    var waited = 0
    // The wait is capped at 60 polls of 16 ms, roughly one second, so a rotation that never
    // arrives cannot block exit.
    while (activity != null &&
        activity.resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT &&
        waited < 60
    ) {
        delay(16)
        waited++
    }
    // The system bars are shown again even when the wait ran out without reaching portrait.
    activity?.window?.let { window ->
        WindowCompat.getInsetsController(window, window.decorView)
            .show(WindowInsetsCompat.Type.systemBars())
    }
    onBack()
}
