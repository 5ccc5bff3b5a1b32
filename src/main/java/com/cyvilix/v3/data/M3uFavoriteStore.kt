package com.cyvilix.v3.data

import android.content.Context
import com.cyvilix.v3.data.local.M3uChannelEntity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Favorite M3U channels, by channel id. The ids are content hashes that already include the
 * playlist, so one set serves every playlist; it is kept in the app's preferences.
 */
class M3uFavoriteStore(context: Context) {
    private val prefs = context.getSharedPreferences("m3u_favorites", Context.MODE_PRIVATE)
    /**
     * Copied so the set from preferences is never changed in place.
     */
    private val _ids = MutableStateFlow(prefs.getStringSet(KEY_IDS, emptySet()).orEmpty().toSet())

    val ids: StateFlow<Set<String>> = _ids.asStateFlow()

    /**
     * Synchronized so two toggles cannot both start from the same old set and lose one change.
     */
    @Synchronized
    fun toggle(channel: M3uChannelEntity) {
        // Always a new set, so the one handed to putStringSet is never changed afterwards.
        val updated = if (channel.id in _ids.value) _ids.value - channel.id else _ids.value + channel.id
        prefs.edit().putStringSet(KEY_IDS, updated).apply()
        _ids.value = updated
    }

    private companion object {
        const val KEY_IDS = "ids"
    }
}
