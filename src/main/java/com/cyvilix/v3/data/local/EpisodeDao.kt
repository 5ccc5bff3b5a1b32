/*
 * Declares Room access to episodes: a Flow of one season's episodes ordered by episodeNum,
 * single-row lookups by season or by id that yield null when nothing matches, and a
 * replace-on-conflict batch insert.
 */
package com.cyvilix.v3.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface EpisodeDao {
    @Query("SELECT * FROM episodes WHERE seasonId = :seasonId ORDER BY episodeNum")
    fun observeBySeason(seasonId: String): Flow<List<EpisodeEntity>>

    /**
     * Ascending order puts rows with a NULL episodeNum first in SQLite.
     */
    @Query("SELECT * FROM episodes WHERE seasonId = :seasonId ORDER BY episodeNum LIMIT 1")
    suspend fun firstInSeason(seasonId: String): EpisodeEntity?

    @Query("SELECT * FROM episodes WHERE id = :id LIMIT 1")
    suspend fun findById(id: String): EpisodeEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(rows: List<EpisodeEntity>)
}
