package com.cyvilix.v3.data.local

import androidx.room.Entity

/** The live categories that live_streams rows reference and LiveStreamDao joins for their names. */
@Entity(tableName = "live_categories", primaryKeys = ["categoryId", "playlistId"])
data class LiveCategoryEntity(
    val categoryId: String,
    val playlistId: String,
    val name: String,
)
