package com.cyvilix.v3.data

import androidx.room.withTransaction
import com.cyvilix.v3.data.local.AppDatabase
import com.cyvilix.v3.data.local.EpisodeEntity
import com.cyvilix.v3.data.local.SeasonEntity
import com.cyvilix.v3.data.local.SeriesEntity
import kotlinx.coroutines.flow.Flow

/** A series with its seasons and episodes, which are stored once get_series_info has been read. */
class SeriesRepository(private val database: AppDatabase) {
    fun observeSeries(seriesId: Int, playlistId: String): Flow<SeriesEntity?> =
        database.seriesDao().observeById(seriesId, playlistId)

    fun observeSeasons(seriesId: Int, playlistId: String): Flow<List<SeasonEntity>> =
        database.seasonDao().observeBySeries(seriesId, playlistId)

    fun observeEpisodes(seasonId: String): Flow<List<EpisodeEntity>> =
        database.episodeDao().observeBySeason(seasonId)

    /**
     * Null when no episode of the season is stored; otherwise the one EpisodeDao.firstInSeason
     * orders first.
     */
    suspend fun firstEpisodeInSeason(seasonId: String): EpisodeEntity? =
        database.episodeDao().firstInSeason(seasonId)

    /** Stores what get_series_info returned and marks the series' seasons as loaded. */
    suspend fun saveSeriesInfo(series: SeriesEntity, seasons: List<SeasonEntity>, episodes: List<EpisodeEntity>) {
        // One transaction, so seasonsLoaded becomes true only together with the seasons and
        // episodes; if any step throws, none of the three writes is kept.
        database.withTransaction {
            database.seasonDao().upsertAll(seasons)
            database.episodeDao().upsertAll(episodes)
            // The flag is set on a copy, so the caller's series object keeps whatever
            // seasonsLoaded it had.
            database.seriesDao().update(series.copy(seasonsLoaded = true))
        }
    }
}
