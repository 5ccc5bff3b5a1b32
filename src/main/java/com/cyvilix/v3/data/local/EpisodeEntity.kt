/*
 * Describes one stored row of the episodes table; only id and seasonId must be given, and every
 * other column may be null.
 */
package com.cyvilix.v3.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "episodes")
data class EpisodeEntity(
    @PrimaryKey val id: String,
    val episodeId: String? = null,
    val episodeNum: Int? = null,
    val title: String? = null,
    val containerExtension: String? = null,
    val info: String? = null,
    val cover: String? = null,
    val duration: String? = null,
    val rating: String? = null,
    val seasonId: String,
)
