package com.cyvilix.v3.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A saved playlist. serverUrl, username, password and m3uEpgUrl are stored encrypted; the
 * repository decrypts them on the way out.
 */
@Entity(tableName = "playlists")
data class Playlist(
    @PrimaryKey val id: String,
    val name: String,
    val kind: PlaylistKind,
    val serverUrl: String = "",
    val username: String = "",
    val password: String = "",
    val m3uEpgUrl: String? = null,
    val filterAdultContent: Boolean = false,
)
