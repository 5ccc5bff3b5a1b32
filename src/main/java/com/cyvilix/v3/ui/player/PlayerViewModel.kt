package com.cyvilix.v3.ui.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cyvilix.v3.CyviLixApp
import com.cyvilix.v3.R
import com.cyvilix.v3.data.PlaybackUrlBuilder
import com.cyvilix.v3.data.local.EpisodeEntity
import com.cyvilix.v3.data.local.WatchHistoryEntity
import com.cyvilix.v3.data.telemetry.PlaybackTelemetryState
import com.cyvilix.v3.model.Playlist
import com.cyvilix.v3.player.MPVPlayer
import com.cyvilix.v3.player.MediaRouteManager
import com.cyvilix.v3.player.RouteCandidate
import com.cyvilix.v3.player.SwarmCloudManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One playback: resolves the item from the playlist's rows, builds its URL with
 * [PlaybackUrlBuilder] and its route plan with [MediaRouteManager] and [SwarmCloudManager], owns the
 * [MPVPlayer] that plays it, resumes where the history left off and writes the history while it
 * plays. For an episode it also finds the following one.
 */
class PlayerViewModel(
    private val app: CyviLixApp,
    val playlistId: String,
    val contentId: String,
    val kind: Kind,
) : ViewModel() {
    enum class Kind { LIVE, MOVIE, SERIES_EPISODE, M3U_CHANNEL }

    /** What is played: its origin URL, the content type the routes and history use, and labels. */
    internal data class Item(
        val url: String,
        val contentType: String,
        val title: String,
        val imageUrl: String? = null,
        val secondaryTitle: String? = null,
    )

    val player = MPVPlayer(app)

    private val _title = MutableStateFlow("")
    val title: StateFlow<String> = _title.asStateFlow()

    private val _nextEpisodeId = MutableStateFlow<String?>(null)
    /** The episode after this one (same season, else the first of a later season); null otherwise. */
    val nextEpisodeId: StateFlow<String?> = _nextEpisodeId.asStateFlow()

    private val _unavailable = MutableStateFlow(false)
    /** The item or its playlist is gone, so there is nothing to load. */
    val unavailable: StateFlow<Boolean> = _unavailable.asStateFlow()

    private var item: Item? = null

    /** The history type of this kind; M3U channels are not kept in the history. */
    private val historyType: String? = when (kind) {
        Kind.LIVE -> "live"
        Kind.MOVIE -> "vod"
        Kind.SERIES_EPISODE -> "series"
        Kind.M3U_CHANNEL -> null
    }

    init {
        viewModelScope.launch { start() }
    }

    private suspend fun start() {
        val resolved = runCatching { withContext(Dispatchers.IO) { resolve() } }.getOrNull()
        if (resolved == null) {
            _unavailable.value = true
            return
        }
        item = resolved
        _title.value = resolved.title
        val live = kind == Kind.LIVE || kind == Kind.M3U_CHANNEL
        val resume = if (live) null else resumeSeconds()
        // Kept as a function so the player can ask for a fresh plan during failover and live retries.
        val routes = { routePlan(resolved) }
        val plan = routes()
        PlaybackTelemetryState.start(resolved.contentType, contentId, resolved.title)
        if (plan.isEmpty()) {
            // No usable route (e.g. an emergency disable of all routes): play the origin as it is.
            player.load(resolved.url, startSeconds = resume, liveLowLatency = live)
        } else {
            player.loadRoutes(plan, contentId, startSeconds = resume, liveLowLatency = live, routePlanFactory = routes)
        }
        recordHistoryWhilePlaying()
    }

    private suspend fun resolve(): Item? {
        val db = app.database
        if (kind == Kind.M3U_CHANNEL) {
            val channel = db.m3uChannelDao().findById(contentId) ?: return null
            return Item(channel.url, "m3u", channel.name, channel.tvgLogo, channel.groupTitle)
        }
        val playlist: Playlist = app.playlistRepository.find(playlistId) ?: return null
        val urls = PlaybackUrlBuilder(playlist)
        return when (kind) {
            Kind.LIVE -> {
                val stream = db.liveStreamDao().findById(contentId.toIntOrNull() ?: return null, playlistId) ?: return null
                Item(urls.liveUrl(stream.streamId, "m3u8"), "live", stream.name, stream.streamIcon)
            }
            Kind.MOVIE -> {
                val movie = db.vodStreamDao().findById(contentId.toIntOrNull() ?: return null, playlistId) ?: return null
                Item(urls.movieUrl(movie.streamId, movie.containerExtension ?: "mp4"), "vod", movie.name, movie.streamIcon ?: movie.backdropPath)
            }
            else -> {
                val episode = db.episodeDao().findById(contentId) ?: return null
                val series = seriesIdOf(episode.seasonId)?.let { db.seriesDao().findById(it, playlistId) }
                _nextEpisodeId.value = nextEpisode(episode)
                val title = episode.title?.takeIf { it.isNotBlank() }
                    ?: app.getString(R.string.player_episode_default_format, episode.episodeNum ?: 1)
                Item(
                    url = urls.seriesUrl(episode.episodeId ?: episode.id, episode.containerExtension ?: "mp4"),
                    contentType = "series",
                    title = title,
                    imageUrl = episode.cover?.takeIf { it.isNotBlank() } ?: series?.cover,
                    secondaryTitle = series?.name,
                )
            }
        }
    }

    /** Proxy routes only know the panel's ids, so an M3U channel plans P2P and direct only. */
    private fun routePlan(item: Item): List<RouteCandidate> {
        if (kind == Kind.M3U_CHANNEL) return SwarmCloudManager.routePlan(item.url, item.contentType, contentId)
        val proxy = MediaRouteManager.proxyInputs(item.contentType, contentId)
        return SwarmCloudManager.routePlan(item.url, item.contentType, contentId, proxy.first, proxy.second)
    }

    private suspend fun nextEpisode(episode: EpisodeEntity): String? {
        val db = app.database
        val season = db.episodeDao().observeBySeason(episode.seasonId).first()
        val index = season.indexOfFirst { it.id == episode.id }
        if (index >= 0) season.getOrNull(index + 1)?.let { return it.id }
        val seriesId = seriesIdOf(episode.seasonId) ?: return null
        val seasons = db.seasonDao().observeBySeries(seriesId, playlistId).first()
        val current = seasons.indexOfFirst { it.id == episode.seasonId }
        if (current < 0) return null
        for (later in seasons.drop(current + 1)) {
            db.episodeDao().firstInSeason(later.id)?.let { return it.id }
        }
        return null
    }

    /** A saved position of a film or episode not yet near its end, in seconds. */
    private suspend fun resumeSeconds(): Double? {
        val type = historyType ?: return null
        val entry = runCatching {
            app.database.watchHistoryDao().observeRecent(playlistId, HISTORY_LOOKUP_LIMIT).first()
                .firstOrNull { it.type == type && it.streamId == contentId }
        }.getOrNull() ?: return null
        return resumePositionSeconds(entry.positionMs, entry.durationMs)
    }

    // Writes the history entry once playback has started, then keeps its position up to date.
    private suspend fun recordHistoryWhilePlaying() {
        if (historyType == null) return
        while (viewModelScope.isActive && !player.playbackPipelinePrimed) delay(HISTORY_POLL_MS)
        while (viewModelScope.isActive) {
            saveHistory()
            delay(HISTORY_SAVE_INTERVAL_MS)
        }
    }

    private suspend fun saveHistory() {
        val type = historyType ?: return
        val item = item ?: return
        val live = type == "live"
        val entry = WatchHistoryEntity(
            type = type,
            streamId = contentId,
            playlistId = playlistId,
            title = item.title,
            imageUrl = item.imageUrl?.takeIf { it.isNotBlank() },
            secondaryTitle = item.secondaryTitle,
            positionMs = if (live) 0 else (player.position.value * 1000).toLong(),
            durationMs = if (live) 0 else (player.duration.value * 1000).toLong(),
        )
        runCatching { withContext(Dispatchers.IO) { app.database.watchHistoryDao().upsert(entry) } }
    }

    fun setPlaybackRate(rate: Double) = player.setPlaybackRate(rate)

    /** [level] from 0 to 1; mpv's volume runs from 0 to 100. */
    fun setVolume(level: Float) = player.setVolume((level.coerceIn(0f, 1f) * 100f).toDouble())

    /** Stops playback, saves the last position and releases mpv. */
    override fun onCleared() {
        val wasPlaying = player.playbackPipelinePrimed
        if (wasPlaying && item != null) {
            CoroutineScope(Dispatchers.IO + NonCancellable).launch { saveHistory() }
        }
        PlaybackTelemetryState.stop(contentId)
        SwarmCloudManager.releaseStream(contentId)
        player.invalidate()
        player.dispose()
    }

    companion object {
        private const val HISTORY_LOOKUP_LIMIT = 500
        private const val HISTORY_POLL_MS = 500L
        private const val HISTORY_SAVE_INTERVAL_MS = 10_000L

        /**
         * Season ids are "{playlistId}_{seriesId}_{seasonNumber}" (see the series detail rows), so the
         * series id is the part before the last.
         */
        internal fun seriesIdOf(seasonId: String): Int? =
            seasonId.substringBeforeLast('_', "").substringAfterLast('_').toIntOrNull()

        /** Resumes after the first 5 s and until the last 5% of the film; otherwise starts over. */
        internal fun resumePositionSeconds(positionMs: Long, durationMs: Long): Double? =
            positionMs.takeIf { it > 5_000 && (durationMs <= 0 || it < durationMs * 0.95) }?.let { it / 1000.0 }
    }
}
