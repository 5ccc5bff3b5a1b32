/*
 * Declares the suspending Room calls that read one playlist's categories of a given type in
 * sortIndex order, replace-insert category and live-category rows, and clear either table's rows
 * for a playlist.
 */
package com.cyvilix.v3.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CategoryDao {
    /**
     * Rows with equal sortIndex come back in no defined order.
     */
    @Query("SELECT * FROM category WHERE playlistId = :playlistId AND type = :type ORDER BY sortIndex")
    suspend fun getByType(playlistId: String, type: String): List<CategoryEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(rows: List<CategoryEntity>)

    @Query("DELETE FROM category WHERE playlistId = :playlistId")
    suspend fun deleteByPlaylist(playlistId: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertLive(rows: List<LiveCategoryEntity>)

    @Query("DELETE FROM live_categories WHERE playlistId = :playlistId")
    suspend fun deleteLiveByPlaylist(playlistId: String)
}
