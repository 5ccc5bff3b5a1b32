package com.cyvilix.v3.data.local

import androidx.room.Entity

/** The column order is the one SeriesDao_Impl binds and reads. */
@Entity(tableName = "series", primaryKeys = ["seriesId", "playlistId"])
data class SeriesEntity(
    val seriesId: Int,
    val name: String,
    val cover: String? = null,
    val plot: String? = null,
    val genre: String? = null,
    val rating: String? = null,
    val categoryId: String? = null,
    val sortIndex: Int = 0,
    val seasonsLoaded: Boolean = false,
    val playlistId: String,
    val cast: String? = null,
    val director: String? = null,
    val releaseDate: String? = null,
    val lastModified: String? = null,
    val rating5Based: Double? = null,
    val backdropPath: String? = null,
    val youtubeTrailer: String? = null,
    val episodeRunTime: String? = null,
)
