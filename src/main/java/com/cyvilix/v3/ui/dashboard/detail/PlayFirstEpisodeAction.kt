package com.cyvilix.v3.ui.dashboard.detail

import com.cyvilix.v3.data.SeriesRepository
import com.cyvilix.v3.data.local.SeasonEntity

/** Plays the first episode of the given season, if it has one. */
internal class PlayFirstEpisodeAction(
    private val repository: SeriesRepository,
    private val first: SeasonEntity,
    private val onPlayEpisode: (String) -> Unit,
) {
    suspend fun run() {
        // A season with no episodes ends here quietly and onPlayEpisode is never called.
        val episode = repository.firstEpisodeInSeason(first.id) ?: return
        onPlayEpisode(episode.id)
    }
}
