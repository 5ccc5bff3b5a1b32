package com.cyvilix.v3.data.local

import androidx.room.Entity
import androidx.room.Index

/**
 * The composite key lets one stream be a favorite in several playlists, but only once per
 * playlist and type; live, vod and series ids are separate, so each type keeps its own row.
 */
@Entity(
    tableName = "favorites",
    primaryKeys = ["streamId", "playlistId", "type"],
    indices = [Index("type")]
)
data class FavoriteEntity(
    val streamId: Int,
    val playlistId: String,
    val type: String,
    val createdAt: Long = System.currentTimeMillis()
)
