/*
 * Stores one live channel in one playlist, tied to a category row of that same playlist.
 */
package com.cyvilix.v3.data.local

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * SQLite skips the composite foreign key check when categoryId is null, so a stream may have no
 * category, and the name index serves name ordering.
 */
@Entity(
    tableName = "live_streams",
    foreignKeys = [ForeignKey(
        entity = LiveCategoryEntity::class,
        parentColumns = ["categoryId", "playlistId"],
        childColumns = ["categoryId", "playlistId"],
        onDelete = ForeignKey.NO_ACTION
    )],
    primaryKeys = ["streamId", "playlistId"],
    indices = [Index(value = ["categoryId", "playlistId"]), Index("name")]
)
/**
 * Keyed by streamId and playlistId, so the same streamId can stand in two playlists.
 */
data class LiveStreamEntity(
    val streamId: Int,
    val name: String,
    val streamIcon: String? = null,
    val epgChannelId: String? = null,
    val categoryId: String? = null,
    val sortIndex: Int = 0,
    val playlistId: String
)
