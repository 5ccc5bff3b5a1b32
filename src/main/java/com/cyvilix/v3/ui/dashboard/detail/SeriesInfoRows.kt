package com.cyvilix.v3.ui.dashboard.detail

import com.cyvilix.v3.data.local.EpisodeEntity
import com.cyvilix.v3.data.local.SeasonEntity
import com.cyvilix.v3.data.local.SeriesEntity
import com.cyvilix.v3.networking.XtreamSeriesInfo

/**
 * get_series_info as season and episode rows of [series]. The panel keys episodes by season
 * number and may list no season for them, so a number found only there still gets a season.
 * Episodes keep the panel's id, the one its series URLs take; entries without an id are left out.
 */
internal fun seriesInfoRows(series: SeriesEntity, info: XtreamSeriesInfo): Pair<List<SeasonEntity>, List<EpisodeEntity>> {
    // Combines playlist, series and number; playlist "p1", series 42, season 2 gives "p1_42_2".
    fun seasonId(number: Int) = "${series.playlistId}_${series.seriesId}_$number"
    // Seasons without a number are dropped. With two entries for one number, associateBy keeps the
    // last.
    val listed = info.seasons.filter { it.seasonNumber != null }.associateBy { it.seasonNumber!! }
    // A map key that parses as a number wins over the episode's own season field. An episode with
    // neither is dropped.
    val episodes = info.episodes.flatMap { (key, list) ->
        list.filter { it.id != null }.mapNotNull { episode ->
            val number = key.toIntOrNull() ?: episode.season ?: return@mapNotNull null
            number to episode
        }
    }
    // Union of listed and episode-only numbers, without duplicates and in ascending order, so
    // season rows come out sorted.
    val numbers = (listed.keys + episodes.map { it.first }).toSortedSet()
    val seasons = numbers.map { number ->
        val season = listed[number]
        SeasonEntity(
            id = seasonId(number),
            seriesId = series.seriesId,
            playlistId = series.playlistId,
            seasonNumber = number,
            name = season?.name?.ifBlank { null },
            cover = (season?.coverBig ?: season?.cover)?.ifBlank { null },
        )
    }
    // Ids cannot be null here because null-id entries were filtered out above.
    val episodeRows = episodes.map { (number, episode) ->
        EpisodeEntity(
            id = episode.id!!,
            episodeId = episode.id,
            episodeNum = episode.episodeNum,
            title = episode.title,
            containerExtension = episode.containerExtension,
            info = episode.info?.toString(),
            cover = episode.movieImage,
            duration = episode.duration,
            rating = episode.rating,
            seasonId = seasonId(number),
        )
    }
    return seasons to episodeRows
}
