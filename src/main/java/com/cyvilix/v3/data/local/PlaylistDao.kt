/*
 * Declares playlist storage: an observable list and a one-shot list, both ordered by name
 * ascending, a lookup by id, and insert, update and delete by id.
 */
package com.cyvilix.v3.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.cyvilix.v3.model.Playlist
import kotlinx.coroutines.flow.Flow

@Dao
interface PlaylistDao {
    /**
     * Emits the whole list again after each change to the playlists table.
     */
    @Query("SELECT * FROM playlists ORDER BY name ASC")
    fun observeAll(): Flow<List<Playlist>>

    @Query("SELECT * FROM playlists ORDER BY name ASC")
    suspend fun getAllOnce(): List<Playlist>

    @Query("SELECT * FROM playlists WHERE id = :id LIMIT 1")
    suspend fun findById(id: String): Playlist?

    @Insert
    suspend fun insert(playlist: Playlist)

    @Update
    suspend fun update(playlist: Playlist)

    @Query("DELETE FROM playlists WHERE id = :id")
    suspend fun deleteById(id: String)
}
