/*
 * Checks the plain mapping from an Xtream series-info reply to season and episode rows, with no UI
 * or network.
 */
package com.cyvilix.v3.ui.dashboard.detail

import com.cyvilix.v3.data.local.SeriesEntity
import com.cyvilix.v3.networking.XtreamEpisode
import com.cyvilix.v3.networking.XtreamSeason
import com.cyvilix.v3.networking.XtreamSeriesInfo
import org.junit.Assert.assertEquals
import org.junit.Test

class SeriesInfoRowsTest {
    @Test
    fun episodesOfAnUnlistedSeasonGetOneAndEpisodesWithoutIdAreLeftOut() {
        val info = XtreamSeriesInfo(
            info = null,
            seasons = listOf(XtreamSeason(id = 9, name = "Temporada 2", seasonNumber = 2)),
            episodes = mapOf("1" to listOf(XtreamEpisode(id = "11", episodeNum = 1), XtreamEpisode(id = null, episodeNum = 2))),
        )
        val (seasons, episodes) = seriesInfoRows(SeriesEntity(302, "A Vila", playlistId = "p1"), info)
        // Season 1 appears only as a key of the episodes map, so it gets a row with no name,
        // placed before the listed season 2.
        assertEquals(listOf(1 to null, 2 to "Temporada 2"), seasons.map { it.seasonNumber to it.name })
        // The episode without an id is dropped; the one kept points at the id of the row made for
        // season 1.
        assertEquals(listOf("11" to seasons[0].id), episodes.map { it.id to it.seasonId })
    }
}
