/*
 * Room entity for the m3u_channels table, keyed by a string id; nullable attributes default to
 * null and position defaults to 0.
 */
package com.cyvilix.v3.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Indexed on playlistId so queries filtered by playlist can use the index.
 */
@Entity(tableName = "m3u_channels", indices = [Index("playlistId")])
data class M3uChannelEntity(
    @PrimaryKey val id: String,
    val playlistId: String,
    val name: String,
    val url: String,
    val tvgId: String? = null,
    val tvgName: String? = null,
    val tvgLogo: String? = null,
    val tvgCountry: String? = null,
    val groupTitle: String? = null,
    val userAgent: String? = null,
    val position: Int = 0,
)
