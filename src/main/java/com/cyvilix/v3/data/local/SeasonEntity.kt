package com.cyvilix.v3.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** One season of a series, as get_series_info lists it; episodes point at it by seasonId. */
@Entity(tableName = "seasons", indices = [Index(value = ["seriesId", "playlistId"])])
data class SeasonEntity(
    @PrimaryKey val id: String,
    val seriesId: Int,
    val playlistId: String,
    val seasonNumber: Int,
    val name: String? = null,
    val cover: String? = null,
)
