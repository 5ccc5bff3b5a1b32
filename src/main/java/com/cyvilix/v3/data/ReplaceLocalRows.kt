/*
 * Swaps a playlist's stored catalogue for a fresh one by deleting every stream, series and
 * category row for pid and then upserting the given rows, categories before streams.
 */
package com.cyvilix.v3.data

import com.cyvilix.v3.data.local.CategoryEntity
import com.cyvilix.v3.data.local.LiveCategoryEntity
import com.cyvilix.v3.data.local.LiveStreamEntity
import com.cyvilix.v3.data.local.SeriesEntity
import com.cyvilix.v3.data.local.VodStreamEntity

// Replaces a playlist's local category and stream rows with the freshly loaded set.
internal suspend fun PlaylistContentStore.replaceLocalRows(
    pid: String,
    categoryRows: List<CategoryEntity>,
    liveRows: List<LiveStreamEntity>,
    vodRows: List<VodStreamEntity>,
    seriesRows: List<SeriesEntity>,
) {
    // Stream rows are cleared before the category rows that live streams refer to.
    database.liveStreamDao().deleteByPlaylist(pid)
    database.vodStreamDao().deleteByPlaylist(pid)
    database.seriesDao().deleteByPlaylist(pid)
    database.categoryDao().deleteByPlaylist(pid)
    // Live categories sit in their own table, so they are cleared separately and refilled below
    // from categoryRows.
    database.categoryDao().deleteLiveByPlaylist(pid)
    database.categoryDao().upsertAll(categoryRows)
    // live_streams rows reference live_categories, which LiveStreamDao joins for the names.
    database.categoryDao().upsertLive(
        categoryRows.filter { it.type == "live" }.map { LiveCategoryEntity(it.id, it.playlistId, it.name) }
    )
    database.liveStreamDao().upsertAll(liveRows)
    database.vodStreamDao().upsertAll(vodRows)
    database.seriesDao().upsertAll(seriesRows)
}
