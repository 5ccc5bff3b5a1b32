package com.cyvilix.v3.data.local

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * NO_ACTION means deleting a category that streams still reference fails instead of cascading or
 * nulling.
 */
@Entity(
    tableName = "live_streams",
    foreignKeys = [ForeignKey(
        entity = LiveCategoryEntity::class,
        parentColumns = ["categoryId", "playlistId"],
        childColumns = ["categoryId", "playlistId"],
        onDelete = ForeignKey.NO_ACTION
    )],
    indices = [Index(value = ["categoryId", "playlistId"]), Index("name")]
)
/**
 * streamId alone is the primary key, so the same streamId in two playlists cannot coexist.
 */
data class LiveStreamEntity(
    @PrimaryKey val streamId: Int,
    val name: String,
    val streamIcon: String? = null,
    val epgChannelId: String? = null,
    val categoryId: String? = null,
    val sortIndex: Int = 0,
    val playlistId: String
)
