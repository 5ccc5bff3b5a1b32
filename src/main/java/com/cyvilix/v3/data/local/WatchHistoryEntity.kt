package com.cyvilix.v3.data.local

import androidx.room.Entity

/**
 * One watched item; watching it again replaces the row with a newer watchedAt. type is 'live',
 * 'vod' or 'series' (streamId is then the episode id).
 */
@Entity(tableName = "watch_history", primaryKeys = ["type", "streamId", "playlistId"])
data class WatchHistoryEntity(
    val type: String,
    val streamId: String,
    val playlistId: String,
    val title: String,
    val imageUrl: String? = null,
    val secondaryTitle: String? = null,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val watchedAt: Long = System.currentTimeMillis(),
)
