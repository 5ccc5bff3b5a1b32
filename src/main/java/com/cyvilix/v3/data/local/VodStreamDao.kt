/*
 * Declares storage for VOD stream rows per playlist: category-joined lists ordered by sortIndex or
 * by newest added, batch replace, per-playlist delete, lookup by streamId and playlistId, and a
 * row count.
 */
package com.cyvilix.v3.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface VodStreamDao {
    /**
     * Only category.name is taken from the join, under the alias categoryName, so columns such as
     * name still come from vod_streams. Streams with no matching 'vod' category are dropped.
     */
    @Query("""
        SELECT vod_streams.*, category.name AS categoryName
        FROM vod_streams
        JOIN category ON vod_streams.categoryId = category.id
                     AND vod_streams.playlistId = category.playlistId
                     AND category.type = 'vod'
        WHERE vod_streams.playlistId = :playlistId
        ORDER BY vod_streams.sortIndex
        """)
    suspend fun getWithCategory(playlistId: String): List<VodStreamWithCategory>

    /** Newest first by the server's `added` time. */
    @Query("""
        SELECT vod_streams.*, category.name AS categoryName
        FROM vod_streams
        JOIN category ON vod_streams.categoryId = category.id
                     AND vod_streams.playlistId = category.playlistId
                     AND category.type = 'vod'
        WHERE vod_streams.playlistId = :playlistId
        ORDER BY vod_streams.added DESC
        LIMIT :limit
        """)
    /**
     * limit caps the rows returned; e.g. 20 yields at most the twenty streams with the largest
     * added values.
     */
    suspend fun recentlyAdded(playlistId: String, limit: Int): List<VodStreamWithCategory>

    /**
     * A row that collides with an existing key replaces the stored row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(rows: List<VodStreamEntity>)

    @Query("DELETE FROM vod_streams WHERE playlistId = :playlistId")
    suspend fun deleteByPlaylist(playlistId: String)

    @Query("SELECT * FROM vod_streams WHERE streamId = :streamId AND playlistId = :playlistId LIMIT 1")
    suspend fun findById(streamId: Int, playlistId: String): VodStreamEntity?

    @Query("SELECT COUNT(*) FROM vod_streams WHERE playlistId = :playlistId")
    suspend fun countForPlaylist(playlistId: String): Int
}
