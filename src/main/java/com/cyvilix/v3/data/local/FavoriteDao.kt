/*
 * Declares the Room queries for the favorites table. A favorite is matched by stream id, playlist
 * id and type. The queries are an existence check, both one-shot and observed, a newest-first
 * listing per playlist and type, an insert that replaces a conflicting row, and a delete on the
 * same three values.
 */
package com.cyvilix.v3.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FavoriteDao {
    @Query("SELECT EXISTS(SELECT 1 FROM favorites WHERE streamId = :streamId AND playlistId = :playlistId AND type = :type)")
    fun observeIsFavorite(streamId: Int, playlistId: String, type: String): Flow<Boolean>

    @Query("SELECT EXISTS(SELECT 1 FROM favorites WHERE streamId = :streamId AND playlistId = :playlistId AND type = :type)")
    suspend fun isFavorite(streamId: Int, playlistId: String, type: String): Boolean

    /** Newest first. */
    @Query("SELECT * FROM favorites WHERE playlistId = :playlistId AND type = :type ORDER BY createdAt DESC")
    fun observeByType(playlistId: String, type: String): Flow<List<FavoriteEntity>>

    /**
     * A row that conflicts on a key overwrites the stored one instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(favorite: FavoriteEntity)

    @Query("DELETE FROM favorites WHERE streamId = :streamId AND playlistId = :playlistId AND type = :type")
    suspend fun delete(streamId: Int, playlistId: String, type: String)
}
