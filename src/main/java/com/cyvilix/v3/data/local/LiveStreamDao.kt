/*
 * Room access to the live_streams table, where every read and delete is limited to one playlist
 * and the list query adds each stream's category name.
 */
package com.cyvilix.v3.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface LiveStreamDao {
    /**
     * The join matches both categoryId and playlistId, so a category from another playlist never
     * attaches, and the LEFT JOIN keeps streams that have no matching category.
     */
    @Transaction
    @Query("""
        SELECT ls.*, lc.name AS categoryName
        FROM live_streams ls
        LEFT JOIN live_categories lc ON ls.categoryId = lc.categoryId AND ls.playlistId = lc.playlistId
        WHERE ls.playlistId = :playlistId
        ORDER BY ls.name ASC
    """)
    suspend fun getWithCategory(playlistId: String): List<LiveStreamWithCategory>

    /**
     * A row whose streamId and playlistId already exist replaces the stored one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(rows: List<LiveStreamEntity>)

    @Query("DELETE FROM live_streams WHERE playlistId = :playlistId")
    suspend fun deleteByPlaylist(playlistId: String)

    @Query("SELECT COUNT(*) FROM live_streams WHERE playlistId = :playlistId")
    suspend fun countForPlaylist(playlistId: String): Int

    @Query("SELECT * FROM live_streams WHERE streamId = :streamId AND playlistId = :playlistId LIMIT 1")
    suspend fun findById(streamId: Int, playlistId: String): LiveStreamEntity?
}
