/*
 * Room row for one VOD stream of one playlist; the composite key lets one streamId exist in
 * several playlists, and the index serves lookups by category within a playlist.
 */
package com.cyvilix.v3.data.local

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "vod_streams",
    primaryKeys = ["streamId", "playlistId"],
    indices = [Index(value = ["categoryId", "playlistId"])]
)
data class VodStreamEntity(
    val streamId: Int,
    val name: String,
    val streamIcon: String? = null,
    val categoryId: String? = null,
    val containerExtension: String? = null,
    val rating: String? = null,
    val added: Long = 0,
    val plot: String? = null,
    val backdropPath: String? = null,
    val sortIndex: Int = 0,
    val playlistId: String,
)
