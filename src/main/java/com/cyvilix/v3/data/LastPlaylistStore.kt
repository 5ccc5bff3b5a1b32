package com.cyvilix.v3.data

import android.content.Context
import com.cyvilix.v3.model.Playlist

/** Remembers the id of the playlist last opened, so the splash can reopen it. */
class LastPlaylistStore(
    context: Context,
    private val playlistRepository: PlaylistRepository,
) {
    private val prefs = context.getSharedPreferences("last_playlist", Context.MODE_PRIVATE)

    fun read(): String? = prefs.getString(KEY_ID, null)

    fun write(id: String) {
        // apply writes to disk in the background, but read() sees the new id at once.
        prefs.edit().putString(KEY_ID, id).apply()
    }

    fun clear() {
        prefs.edit().remove(KEY_ID).apply()
    }

    /** The stored playlist when [id] is the one remembered, else null. */
    suspend fun getLastPlaylist(id: String): Playlist? =
        if (read() == id) playlistRepository.find(id) else null

    private companion object {
        const val KEY_ID = "playlist_id"
    }
}
