/*
 * Supplies a composition-local player activity state and a helper that unwraps context wrappers to
 * reach the hosting activity.
 */
package com.cyvilix.v3.player

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

import androidx.compose.runtime.compositionLocalOf

val LocalPlayerActivityState = compositionLocalOf { PlayerActivityState() }

fun Context.findActivity(): Activity? {
    var c = this
    while (c is ContextWrapper) { if (c is Activity) return c; c = c.baseContext }
    return null
}
