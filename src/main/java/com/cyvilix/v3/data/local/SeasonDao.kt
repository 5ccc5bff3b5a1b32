/*
 * Declares season storage: a flow of one series' seasons in a playlist, ordered by seasonNumber,
 * and a batch insert that replaces conflicting rows.
 */
package com.cyvilix.v3.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SeasonDao {
    @Query("SELECT * FROM seasons WHERE seriesId = :seriesId AND playlistId = :playlistId ORDER BY seasonNumber")
    fun observeBySeries(seriesId: Int, playlistId: String): Flow<List<SeasonEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(rows: List<SeasonEntity>)
}
