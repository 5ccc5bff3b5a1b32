/*
 * Room access to the m3u_channels table: lists, replaces, counts and clears one playlist's
 * channels, plus a lookup by id alone.
 */
package com.cyvilix.v3.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface M3uChannelDao {
    @Query("SELECT * FROM m3u_channels WHERE playlistId = :playlistId ORDER BY groupTitle ASC, name ASC")
    suspend fun getByPlaylist(playlistId: String): List<M3uChannelEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(rows: List<M3uChannelEntity>)

    @Query("DELETE FROM m3u_channels WHERE playlistId = :playlistId")
    suspend fun deleteByPlaylist(playlistId: String)

    @Query("SELECT COUNT(*) FROM m3u_channels WHERE playlistId = :playlistId")
    suspend fun countForPlaylist(playlistId: String): Int

    /**
     * Unlike the other queries, this one ignores playlistId, so id alone picks the row, and LIMIT
     * 1 returns at most one.
     */
    @Query("SELECT * FROM m3u_channels WHERE id = :id LIMIT 1")
    suspend fun findById(id: String): M3uChannelEntity?
}
