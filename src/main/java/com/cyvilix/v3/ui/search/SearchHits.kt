/*
 * Builds the search hits for the current playlist kind by running topMatches on the matching lists
 * with the search text, then mapping each match to a SearchHit subtype. M3U playlists search only
 * channel names. Xtream playlists search live, movie and series names and join the three results.
 * Any other kind gives an empty list. Each State value is read once per call, so a caller sees new
 * data only by calling again.
 */
package com.cyvilix.v3.ui.search

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.cyvilix.v3.data.local.LiveStreamWithCategory
import com.cyvilix.v3.data.local.M3uChannelEntity
import com.cyvilix.v3.data.local.SeriesWithCategory
import com.cyvilix.v3.data.local.VodStreamWithCategory
import com.cyvilix.v3.model.PlaylistKind

@Suppress("ktlint:standard:function-naming")
internal fun searchHits(
    searchText: String,
    kindState: MutableState<PlaylistKind>,
    m3uChannelsState: State<List<M3uChannelEntity>>,
    xtreamLiveState: State<List<LiveStreamWithCategory>>,
    xtreamVodState: State<List<VodStreamWithCategory>>,
    xtreamSeriesState: State<List<SeriesWithCategory>>,
): List<SearchHit> {
    val kind = kindState.value
    return when {
        kind == PlaylistKind.M3U -> {
            // The M3U search uses a limit of 200 and matches on the channel name. The group title
            // becomes the subtitle and tvgLogo becomes the logo.
            val ranked = topMatches(m3uChannelsState.value, searchText, limit = 200) { it.name }
            ranked.map { m ->
                SearchHit.M3u(
                    channelId = m.id,
                    title = m.name,
                    logoUrl = m.tvgLogo,
                    subtitle = m.groupTitle,
                )
            }
        }

        kind == PlaylistKind.XTREAM -> {
            // Results are appended in a fixed order: live first, then movies, then series, each
            // with a limit of 80. Hits of different types are therefore never interleaved.
            buildList {
                addAll(
                    topMatches(xtreamLiveState.value, searchText, limit = 80) { it.stream.name }
                        .map { m ->
                            SearchHit.Live(
                                id = m.stream.streamId,
                                title = m.stream.name,
                                logoUrl = m.stream.streamIcon,
                                subtitle = m.categoryName,
                            )
                        },
                )
                addAll(
                    topMatches(xtreamVodState.value, searchText, limit = 80) { it.stream.name }
                        .map { m ->
                            SearchHit.Movie(
                                id = m.stream.streamId,
                                title = m.stream.name,
                                logoUrl = m.stream.streamIcon,
                                subtitle = m.categoryName,
                            )
                        },
                )
                addAll(
                    topMatches(xtreamSeriesState.value, searchText, limit = 80) { it.series.name }
                        .map { m ->
                            SearchHit.Series(
                                id = m.series.seriesId,
                                title = m.series.name,
                                logoUrl = m.series.cover,
                                subtitle = m.categoryName,
                            )
                        },
                )
            }
        }

        else -> {
            emptyList()
        }
    }
}
