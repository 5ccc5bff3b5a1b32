/*
 * Declares storage for series rows keyed by seriesId and playlistId: batch replace, single update,
 * per-playlist delete and count, a category-joined list, and lookups by id, one of them
 * observable.
 */
package com.cyvilix.v3.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface SeriesDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(rows: List<SeriesEntity>)

    @Update
    suspend fun update(row: SeriesEntity)

    @Query("DELETE FROM series WHERE playlistId = :playlistId")
    suspend fun deleteByPlaylist(playlistId: String)

    /**
     * This is an inner join. A series whose categoryId is null, or whose category has no 'series'
     * row in the same playlist, is left out of the result.
     */
    @Query("""
        SELECT series.*, category.name AS categoryName
        FROM series
        JOIN category ON series.categoryId = category.id
                     AND series.playlistId = category.playlistId
                     AND category.type = 'series'
        WHERE series.playlistId = :playlistId
        ORDER BY series.sortIndex
        """)
    suspend fun getWithCategory(playlistId: String): List<SeriesWithCategory>

    /**
     * Emits null while no row matches, then emits again after changes.
     */
    @Query("SELECT * FROM series WHERE seriesId = :seriesId AND playlistId = :playlistId LIMIT 1")
    fun observeById(seriesId: Int, playlistId: String): Flow<SeriesEntity?>

    @Query("SELECT * FROM series WHERE seriesId = :seriesId AND playlistId = :playlistId LIMIT 1")
    suspend fun findById(seriesId: Int, playlistId: String): SeriesEntity?

    @Query("SELECT COUNT(*) FROM series WHERE playlistId = :playlistId")
    suspend fun countForPlaylist(playlistId: String): Int
}
