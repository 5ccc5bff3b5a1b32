package com.alravo.sdk

import android.os.Build

/**
 * The engine's entry for the app.
 */
class AlraVo private constructor() {
    companion object {
        /** The device model the tracker is told about. */
        @JvmStatic
        var deviceType: String = Build.MODEL ?: "android"
    }
}
