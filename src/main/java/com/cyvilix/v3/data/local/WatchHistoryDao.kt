/*
 * Reads and writes watch history per playlist: observeRecent emits again whenever the table
 * changes, and upsert overwrites a row with the same type, streamId and playlistId.
 */
package com.cyvilix.v3.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface WatchHistoryDao {
    /** Newest first. */
    @Query("SELECT * FROM watch_history WHERE playlistId = :playlistId ORDER BY watchedAt DESC LIMIT :limit")
    fun observeRecent(playlistId: String, limit: Int): Flow<List<WatchHistoryEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entry: WatchHistoryEntity)
}
