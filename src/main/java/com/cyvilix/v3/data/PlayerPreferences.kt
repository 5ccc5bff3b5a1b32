/*
 * Keeps one player setting in SharedPreferences and mirrors it in a StateFlow so the UI can
 * observe it.
 */
package com.cyvilix.v3.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Player settings kept in the app's preferences. */
class PlayerPreferences(context: Context) {
    private val prefs = context.getSharedPreferences("player_prefs", Context.MODE_PRIVATE)
    /**
     * Seeded from disk once at construction, defaulting to false. Later changes must go through
     * setContinuePlayingInBackground to keep the flow and the file in step.
     */
    private val _continuePlayingInBackground = MutableStateFlow(prefs.getBoolean(KEY_BACKGROUND, false))

    /** Keep the audio going when the user leaves the player. */
    val continuePlayingInBackground: StateFlow<Boolean> = _continuePlayingInBackground.asStateFlow()

    /**
     * apply writes to disk asynchronously while the flow updates at once, so collectors see the
     * new value before it is stored.
     */
    fun setContinuePlayingInBackground(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_BACKGROUND, enabled).apply()
        _continuePlayingInBackground.value = enabled
    }

    private companion object {
        const val KEY_BACKGROUND = "continue_playing_in_background"
    }
}
