package com.cyvilix.v3.data.local

import androidx.room.Entity

/** One catalogue category of a playlist; type is 'live', 'vod' or 'series'. */
@Entity(tableName = "category", primaryKeys = ["id", "type", "playlistId"])
data class CategoryEntity(
    val id: String,
    val name: String,
    val type: String,
    val playlistId: String,
    val sortIndex: Int = 0,
)
