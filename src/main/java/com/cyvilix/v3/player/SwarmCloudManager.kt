/*
 * Routes playback URLs through a P2P SDK engine's on-device loopback proxy and keeps that engine's
 * tracker connection alive for the one stream currently playing. resolvePlaybackUrl and routePlan
 * combine route policy with resolveP2pUrl, which records the current stream in shared volatile
 * fields, bumps playbackGeneration and starts an initial tracker check plus a periodic watchdog.
 * Every delayed task runs on one daemon thread and captures the generation, and reconnect tasks
 * also capture a ticket; a task returns without acting once either value has moved on. In this way
 * stopCurrentStream or a new stream cancels pending work, while the reconnectScheduled flag keeps
 * a new reconnect from being scheduled while one is still pending.
 */
package com.cyvilix.v3.player

import android.content.Context
import android.net.Uri
import android.util.Log
import com.alravo.core.p2p.P2pStatisticsListener
import com.alravo.sdk.AlraVo
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Host that alias origins are rewritten to; it is also in the alias set, so a URL already on it is
 * rebuilt with the same host.
 */
private const val P2P_CANONICAL_ORIGIN_HOST = "origin-main.example"
private val P2P_ORIGIN_ALIASES = setOf(P2P_CANONICAL_ORIGIN_HOST, "origin-alias.example")
/**
 * Content ids made only of letters, digits, underscore and hyphen; Regex.matches requires the
 * whole trimmed id to fit.
 */
private val P2P_CONTENT_ID_PATTERN = Regex("[A-Za-z0-9_-]+")

// Groups: 1 = scheme, 2 = optional userinfo, 3 = host, 4 = optional port
private val P2P_ORIGIN_HOST_PATTERN = Regex("""^([A-Za-z][A-Za-z0-9+.-]*://)([^/@]*@)?([^/:?#]+)(:[0-9]+)?""")

/**
 * Backoff for reconnect attempts counted from 1: attempts 1 to 3 wait 2, 4 and 8 seconds, every
 * later attempt waits 15 minutes, and zero or negative attempts wait nothing. For example, attempt
 * 2 gives 4_000 ms and attempt 7 gives 900_000 ms.
 */
internal fun trackerReconnectDelayMs(attempt: Int): Long {
    if (attempt <= 0) return 0L
    return when (attempt) {
        1 -> 2_000L
        2 -> 4_000L
        3 -> 8_000L
        else -> 900_000L
    }
}

/**
 * True once the attempt passes the fast restart count, so with the default of 3, attempts 1 to 3
 * restart the tracker in place and attempt 4 onwards re-resolve the loopback URL in
 * scheduleTrackerReconnect.
 */
internal fun shouldFullyRearmTracker(attempt: Int, fastRestartAttempts: Int = 3): Boolean =
    attempt > fastRestartAttempts

// Rewrites any known alias origin host to the canonical one so all aliases share one swarm.
internal fun p2pOriginUrlForSdk(originalUrl: String, contentId: String?): String {
    // Without a usable content id the URL is passed through untouched; a null, blank or id with a
    // space or slash returns originalUrl, and the trim applies only to this check.
    if (contentId?.trim()?.matches(P2P_CONTENT_ID_PATTERN) != true) {
        return originalUrl
    }
    // The pattern is anchored at the start and needs a scheme, so a relative or scheme-less URL is
    // returned as is.
    val match = P2P_ORIGIN_HOST_PATTERN.find(originalUrl) ?: return originalUrl
    // Host comparison ignores case, so an upper-case alias host also matches.
    val host = match.groupValues[3].lowercase()
    if (host !in P2P_ORIGIN_ALIASES) {
        return originalUrl
    }
    val replacement = buildString {
        append(match.groupValues[1])
        append(match.groupValues[2])
        append(P2P_CANONICAL_ORIGIN_HOST)
        append(match.groupValues[4])
    }
    // Only the matched prefix is replaced, so path, query and fragment stay exactly as given.
    return originalUrl.replaceRange(match.range, replacement)
}

/**
 * Builds the swarm id as type-id, or null when the id is null, blank or has other characters. A
 * blank type defaults to live and the type is lowercased, so (" LIVE", " 42 ") gives live-42 and
 * ("", "abc") gives live-abc, while ("vod", "a/b") and ("tv show", "1") give null.
 */
internal fun canonicalP2pChannelId(contentType: String, contentId: String?): String? {
    val cleanId = contentId?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val cleanType = contentType.trim().lowercase().ifBlank { "live" }
    val typePattern = Regex("[a-z0-9_-]+")
    val idPattern = Regex("[A-Za-z0-9_-]+")
    if (!typePattern.matches(cleanType) || !idPattern.matches(cleanId)) {
        return null
    }
    return "$cleanType-$cleanId"
}

internal fun String.isP2pCompatibleStream(): Boolean {
    val path = substringBefore('#').substringBefore('?').lowercase()
    return path.endsWith(".m3u8") || path.endsWith(".mpd")
}

/**
 * Playback recovery restarts the tracker only when it is disconnected; a connected tracker is kept
 * and recoverCurrentStream only refreshes the loopback authorization.
 */
internal fun shouldRestartTrackerForPlaybackRecovery(connected: Boolean): Boolean = !connected

/**
 * Recovery is needed when the tracker is disconnected, or when the stream has had peers or peer
 * traffic but none for at least staleAfterMs. A connected stream that never saw a peer never
 * counts as stale: connected=true, peers=0, hadPeerActivity=false is healthy after any idle time,
 * while hadPeerActivity=true with inactiveForMs=900_000 and the default threshold needs recovery.
 */
internal fun trackerNeedsPeriodicRecovery(
    connected: Boolean,
    peers: Int,
    inactiveForMs: Long,
    hadPeerActivity: Boolean = peers > 0,
    staleAfterMs: Long = 900_000L,
): Boolean {
    return !connected || ((peers > 0 || hadPeerActivity) && inactiveForMs >= staleAfterMs)
}

/**
 * Central facade for SwarmCloud P2P support.
 *
 * P2P-eligible HLS/MPD URLs are passed through the SDK's on-device loopback
 * proxy, and the current P2P policy decision is checked before playback and
 * before every recovery step.
 */
object SwarmCloudManager {
    private const val TAG = "SwarmCloud"
    /**
     * Channel id that gets the pilot route order in routePlan.
     */
    private const val DIRECT_ORIGIN_PILOT_CHANNEL = "1168916"
    /**
     * Delay before scheduleInitialTrackerCheck looks at whether the tracker has connected for a
     * new stream.
     */
    private const val INITIAL_TRACKER_TIMEOUT_MS   = 60_000L
    /**
     * Timeout given to the local P2P route on the pilot channel.
     */
    private const val PILOT_P2P_TIMEOUT_MS = 60_000L
    // Periodic tracker health check; the fast reconnect attempts below are
    // used first, the watchdog covers the sustained case.
    private const val TRACKER_WATCHDOG_INTERVAL_MS = 15 * 60_000L
    // Time allowed for the tracker to reconnect before the next attempt is scheduled.
    private const val TRACKER_RECONNECT_VERIFY_MS = 6_000L
    /**
     * Only its size is read, to label attempts 1 to 3 as the fast phase in diagnostics; the delays
     * come from trackerReconnectDelayMs.
     */
    private val TRACKER_FAST_RECONNECT_DELAYS_MS = longArrayOf(2_000L, 4_000L, 8_000L)

    /**
     * Counters for the current stream, replaced as a whole on each listener callback so readers of
     * the volatile field get one consistent copy; reset when a stream starts or stops.
     */
    data class Statistics(
        val channelId: String = "",
        val connected: Boolean = false,
        val peers: Int = 0,
        val p2pDownKb: Long = 0L,
        val p2pUpKb: Long = 0L,
        val httpDownKb: Long = 0L
    )

    /**
     * Current playback media URL plus the exact direct-origin URL retained as a
     * player-level recovery layer after local/remote P2P-safe routes fail.
     */
    data class ResolvedUrl(
        val playbackUrl: String,
        val directFallbackUrl: String? = null
    )

    /**
     * restarted is true only when the tracker was restarted and a new loopback URL was obtained,
     * apart from the coalesced path; playbackUrl is null when no URL could be made.
     */
    data class RecoveryResult(
        val restarted: Boolean,
        val playbackUrl: String?
    )

    /**
     * Single daemon thread for every delayed check, reconnect attempt and the watchdog, so these
     * tasks never overlap each other and do not keep the process alive.
     */
    private val reconnectExecutor = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "SwarmCloud.reconnect").apply { isDaemon = true }
    }
    /**
     * Bumped when a stream starts or stops; scheduled tasks compare it with the value captured at
     * scheduling to detect that their stream is gone.
     */
    private val playbackGeneration = AtomicInteger(0)

    /**
     * Identity of the stream now in the swarm: the four stream fields are set by resolveP2pUrl and
     * cleared by stopCurrentStream, and isCurrentStreamP2pAllowed treats any null as no stream.
     * This one holds the URL after the alias rewrite, the one handed to the SDK.
     */
    @Volatile private var currentOriginalUrl: String? = null
    @Volatile private var currentContentType: String? = null
    @Volatile private var currentContentId: String? = null
    @Volatile private var currentCanonicalId: String? = null
    @Volatile private var statistics: Statistics = Statistics()
    /**
     * Set at the first tracker connection of the stream; disconnects and engine failures start
     * reconnects only after that, leaving the initial connect to the startup check.
     */
    @Volatile private var trackerWasConnected = false
    /**
     * Attempts since the last successful connection; it picks the backoff delay and the rearm
     * mode.
     */
    @Volatile private var reconnectAttempt = 0
    @Volatile private var connectionWatchdog: ScheduledFuture<*>? = null
    @Volatile private var hadPeerActivityForCurrentStream = false
    /**
     * Monotonic time of the last peer, download or upload activity, used by the watchdog to
     * measure inactivity.
     */
    @Volatile private var lastP2pActivityNanos = System.nanoTime()
    /**
     * Incremented to invalidate every pending reconnect task; a task that finds a different value
     * returns without acting.
     */
    private val reconnectTicket = AtomicInteger(0)
    /**
     * Set while a reconnect or recovery verification is pending so overlapping triggers coalesce;
     * cleared by the verify task, by a successful connection and on stream start or stop.
     */
    private val reconnectScheduled = AtomicBoolean(false)
    /**
     * Counts successful loopback re-resolutions and in-place tracker restarts, read through
     * loopbackRearmGeneration().
     */
    private val loopbackRearmGeneration = AtomicInteger(0)

    fun snapshot(): Statistics = statistics

    fun loopbackRearmGeneration(): Int = loopbackRearmGeneration.get()

    /**
     * Proxy inputs are fetched only with a channel id, using vod for a blank type; the first
     * planned route becomes the playback URL. The direct emergency URL is kept as fallback only
     * when it differs from that URL, and an empty plan plays originalUrl with no fallback.
     */
    fun resolvePlaybackUrl(
        originalUrl: String,
        contentType: String,
        channelId: String?
    ): ResolvedUrl {
        val proxy = channelId?.let { id ->
            MediaRouteManager.proxyInputs(contentType.ifBlank { "vod" }, id)
        }
        val routes = routePlan(
            originalUrl = originalUrl,
            contentType = contentType,
            channelId = channelId,
            proxyPrimaryUrl = proxy?.first,
            proxySecondaryUrl = proxy?.second
        )
        if (routes.isEmpty()) return ResolvedUrl(originalUrl)
        val primary = routes.first()
        val direct = routes.firstOrNull { it.route == MediaRoute.DIRECT_EMERGENCY }?.url
        return ResolvedUrl(primary.url, direct?.takeIf { it != primary.url })
    }

    /**
     * Builds the route order for playback. The pilot live channel skips the
     * proxy routes and plays through local P2P with the original URL as the
     * direct emergency layer.
     */
    fun routePlan(
        originalUrl: String,
        contentType: String,
        channelId: String?,
        proxyPrimaryUrl: String? = null,
        proxySecondaryUrl: String? = null
    ): List<RouteCandidate> {
        // The pilot case needs a live type in any case and a trimmed channel id equal to the pilot
        // id.
        val pilotChannel = contentType.equals("live", true) &&
            channelId?.trim() == DIRECT_ORIGIN_PILOT_CHANNEL
        // Besides the URL, resolveP2pUrl resets the current stream state and starts tracker checks
        // once the stream passes its policy, type and id checks.
        val p2p = resolveP2pUrl(originalUrl, contentType, channelId)
        // Blank proxy URLs are dropped, and the pilot channel gets no proxy routes at all.
        val safeProxyPrimary = proxyPrimaryUrl?.takeIf { it.isNotBlank() && !pilotChannel }
        val safeProxySecondary = proxySecondaryUrl?.takeIf { it.isNotBlank() && !pilotChannel }
        val inputs = RouteInputs(
            p2pUrl = p2p,
            proxyPrimaryUrl = safeProxyPrimary,
            proxySecondaryUrl = safeProxySecondary,
            directUrl = originalUrl
        )
        val config = MediaRouteManager.routeConfig()
        val policyPlan = MediaRoutePolicy.plan(config, inputs)
        // The pilot override applies only while the emergency disable-all switch is off; with it
        // on, the pilot follows the policy plan. The override lists local P2P, when resolved,
        // before the direct original URL.
        val plan = if (pilotChannel && !config.emergencyDisableAll) {
            buildList {
                inputs.p2pUrl?.let {
                    add(RouteCandidate(MediaRoute.P2P_LOCAL, it, PILOT_P2P_TIMEOUT_MS))
                }
                add(RouteCandidate(
                    MediaRoute.DIRECT_EMERGENCY,
                    originalUrl,
                    config.directTimeoutMs
                ))
            }
        } else {
            policyPlan
        }
        // Logged for the pilot even when the emergency switch sent it down the policy plan.
        if (pilotChannel) {
            P2pDiagnostics.event(
                "PLAYBACK_TOPOLOGY=XUI_DIRECT SWARM_LOCAL=ENABLED REMOTE_GATEWAY=BYPASSED"
            )
        }
        Log.i(TAG, "Route plan: ${plan.joinToString(",") { it.route.name }}")
        return plan
    }

    /**
     * Returns a loopback playback URL only when SwarmCloud is installed, ready
     * and accepts the stream. Every null result is a safe direct-playback case.
     */
    private fun resolveP2pUrl(
        originalUrl: String,
        contentType: String,
        channelId: String?
    ): String? {
        // The policy, manifest and id checks run before any shared state is touched, so a rejected
        // stream leaves the previous session's fields as they were.
        val decision = MediaRouteManager.decide(contentType, channelId)
        if (!decision.allowed) {
            Log.i(TAG, "P2P bypassed; reason=${decision.reason}")
            return null
        }
        if (!originalUrl.isP2pCompatibleStream()) {
            Log.i(TAG, "Stream bypassed SwarmCloud: unsupported manifest type")
            return null
        }

        val canonicalId = canonicalP2pChannelId(contentType, channelId)
            ?: run {
                Log.i(TAG, "Stream bypassed SwarmCloud: missing stable content id")
                return null
            }

        // From here the new stream owns the shared state: the generation bump orphans tasks of the
        // previous stream, and the ticket bump plus flag clear drop any pending reconnect.
        statistics = Statistics(channelId = channelId.orEmpty().trim())
        resetP2pActivity()
        playbackGeneration.incrementAndGet()
        currentCanonicalId = canonicalId
        trackerWasConnected = false
        reconnectAttempt = 0
        reconnectTicket.incrementAndGet()
        reconnectScheduled.set(false)
        // Registers the SDK listener at most once; if the engine is absent now, it is tried again
        // on the next stream.
        registerStatisticsListener()
        P2pDiagnostics.event("SWARM_JOIN_START")

        // The SDK gets the alias-normalised URL, so the same content reached through either origin
        // host joins the same swarm.
        val sdkOriginUrl = p2pOriginUrlForSdk(originalUrl, channelId)
        currentOriginalUrl = sdkOriginUrl
        currentContentType = contentType
        currentContentId = channelId?.trim()
        // An SDK exception is treated like a missing engine: both give null and fall back to
        // direct playback.
        val resolved = runCatching {
            AlraVo.getInstance()?.parseStreamUrl(sdkOriginUrl, canonicalId)
        }.getOrElse {
            Log.w(TAG, "SwarmCloud URL resolution failed; using direct playback")
            null
        }

        // A blank result or the unchanged origin URL means the SDK did not take the stream;
        // stopCurrentStream then clears the state set above.
        if (resolved.isNullOrBlank() || resolved == sdkOriginUrl) {
            Log.i(TAG, "SwarmCloud unavailable; using direct playback")
            stopCurrentStream()
            return null
        }

        // Only a loopback host is accepted; an unparseable URL gives a null host and is rejected
        // the same way.
        val host = runCatching { Uri.parse(resolved).host }.getOrNull()
        val loopback = host == "127.0.0.1" || host == "localhost"
        Log.i(TAG, "SwarmCloud playback URL resolved; loopback=$loopback")
        if (!loopback) {
            Log.w(TAG, "SwarmCloud returned a non-loopback URL; bypassing unsafe P2P route")
            stopCurrentStream()
            return null
        }
        P2pDiagnostics.session(sdkOriginUrl, channelId.orEmpty().trim(), canonicalId, resolved)
        // The tracker has not connected yet: start the startup timeout check
        // and the periodic watchdog for this stream.
        scheduleInitialTrackerCheck(canonicalId)
        startConnectionWatchdog(canonicalId)
        // Tracker checks start before the bridge is made, and the returned URL may be the bridge's
        // own URL rather than the loopback one.
        return bridgedPlaylistUrl(resolved)
    }

    /**
     * HLS plays through the playlist bridge in front of the engine's loopback, which re-arms the
     * loopback authorization when the engine answers 400; DASH plays the loopback URL itself.
     * Route plans are built on the main thread and on the player's queue, so one bridge is made.
     */
    @Synchronized
    private fun bridgedPlaylistUrl(loopbackUrl: String): String {
        // The .m3u8 test is on the parsed path, so a query string does not affect it; other paths
        // return the loopback URL unchanged.
        if (!Uri.parse(loopbackUrl).path.orEmpty().endsWith(".m3u8", ignoreCase = true)) return loopbackUrl
        // The bridge is created once and reused for later streams; @Synchronized keeps two
        // concurrent callers from creating two.
        val bridge = playlistBridge ?: SwarmLoopbackPlaylistBridge(
            refreshUpstream = { refreshCurrentLoopbackAuthorization("playlist_bridge") },
            rearmGeneration = CurrentLoopbackRearmGeneration(this),
        ).also { playlistBridge = it }
        // Each new stream points the existing bridge at its loopback URL, so the player keeps
        // using the bridge's URL.
        bridge.updateUpstream(loopbackUrl)
        return bridge.playbackUrl
    }

    @Volatile private var playlistBridge: SwarmLoopbackPlaylistBridge? = null

    private fun registerStatisticsListener() {
        if (listenerRegistered) return
        // With no engine the registered flag stays false, so the next stream tries again.
        val engine = AlraVo.getInstance() ?: return
        engine.addP2pStatisticsListener(object : P2pStatisticsListener {
            override fun onHttpDownloaded(value: Int) {
                // Values are clamped at zero so the totals never go down.
                statistics = statistics.copy(
                    httpDownKb = statistics.httpDownKb + value.coerceAtLeast(0)
                )
            }

            override fun onP2pDownloaded(value: Int, speed: Int) {
                statistics = statistics.copy(
                    p2pDownKb = statistics.p2pDownKb + value.coerceAtLeast(0)
                )
                // Only positive transfers count as activity for the watchdog.
                if (value > 0) markP2pActivity()
            }

            override fun onP2pUploaded(value: Int, speed: Int) {
                statistics = statistics.copy(
                    p2pUpKb = statistics.p2pUpKb + value.coerceAtLeast(0)
                )
                if (value > 0) markP2pActivity()
            }

            override fun onPeers(peers: List<String>) {
                statistics = statistics.copy(peers = peers.size)
                // An empty peer list sets the count to zero without touching the activity time, so
                // inactivity keeps accumulating.
                if (peers.isNotEmpty()) markP2pActivity()
            }

            override fun onServerConnected(isServerConnected: Boolean) {
                // A disconnect also zeroes the peer count.
                statistics = statistics.copy(
                    connected = isServerConnected,
                    peers = if (isServerConnected) statistics.peers else 0
                )
                P2pDiagnostics.event(
                    if (isServerConnected) "TRACKER_CONNECTED"
                    else "TRACKER_FAILED reason=SERVER_DISCONNECTED"
                )
                // A connection ends any reconnect chain: attempts restart from 1 and the ticket
                // bump makes pending attempt and verify tasks return.
                if (isServerConnected) {
                    trackerWasConnected = true
                    reconnectAttempt = 0
                    reconnectTicket.incrementAndGet()
                    reconnectScheduled.set(false)
                } else if (trackerWasConnected) {
                    // Before the first connection, a disconnect is left to
                    // scheduleInitialTrackerCheck rather than starting the backoff.
                    scheduleTrackerReconnect("server_disconnected")
                }
            }
        })
        listenerRegistered = true
    }

    @Volatile private var listenerRegistered = false

    /**
     * Recovers P2P after a player failure. Depending on the tracker state,
     * either the loopback URL is re-resolved for the same canonical id or only
     * the loopback authorization is refreshed. A follow-up check schedules a
     * tracker reconnect if the tracker is still disconnected afterwards.
     */
    fun recoverCurrentStream(reason: String): RecoveryResult {
        // When policy no longer allows P2P for the current stream, the session is torn down and
        // the caller gets no URL.
        if (!isCurrentStreamP2pAllowed()) {
            stopCurrentStream()
            return RecoveryResult(false, null)
        }
        val channelId = currentCanonicalId ?: return RecoveryResult(false, null)
        val sourceUrl = currentOriginalUrl ?: return RecoveryResult(false, null)
        // If a reconnect or verify is already pending, the tracker is left alone; the caller still
        // gets a loopback URL, by authorization refresh when connected or full re-resolution when
        // not, and restarted is reported true even when that URL is null.
        if (!reconnectScheduled.compareAndSet(false, true)) {
            P2pDiagnostics.event("TRACKER_RECOVERY_COALESCED reason=$reason")
            val loopback = if (statistics.connected) {
                refreshCurrentLoopbackAuthorization("${reason}_coalesced")
            } else {
                refreshLoopbackUrl(sourceUrl, channelId)
            }
            return RecoveryResult(true, loopback)
        }
        // Generation and a new ticket are captured before the stall notification, so the later
        // checks can see whether the stream changed meanwhile.
        val generation = playbackGeneration.get()
        val ticket = reconnectTicket.incrementAndGet()

        val restartedTracker = shouldRestartTrackerForPlaybackRecovery(statistics.connected)
        // The engine is told about the stall whatever the tracker state; any exception is ignored.
        runCatching { AlraVo.getInstance()?.notifyPlaybackStalled() }

        val currentGeneration = playbackGeneration.get()
        // If the stream was stopped or replaced during the notification, or P2P is no longer
        // allowed, no URL is produced.
        val loopback = if (currentGeneration == generation && isCurrentStreamP2pAllowed()) {
            if (restartedTracker) {
                refreshLoopbackUrl(sourceUrl, channelId)
            } else {
                refreshCurrentLoopbackAuthorization(reason)
            }
        } else {
            null
        }
        // Needs both a restart decision and a new URL, so a connected tracker always reports false
        // here.
        val restarted = restartedTracker && loopback != null
        P2pDiagnostics.event(
            "TRACKER_RECOVERY_TRIGGER reason=$reason attempt=manual " +
                "restarted=$restarted trackerPreserved=${!restartedTracker}"
        )
        P2pDiagnostics.event("LOOPBACK_REFRESHED success=${loopback != null}")
        // Verify the tracker after a bounded delay; this also releases the
        // coalescing flag for the current ticket.
        reconnectExecutor.schedule({
            // A newer ticket means whoever bumped it already reset the flag, so this task leaves
            // it alone.
            if (ticket != reconnectTicket.get()) return@schedule
            reconnectScheduled.set(false)
            val latest = playbackGeneration.get()
            if (latest != generation ||
                currentCanonicalId != channelId
            ) return@schedule
            // Only a tracker still down on the same stream moves into the backoff chain,
            // continuing from the current attempt count.
            val stillDisconnected = !statistics.connected
            if (stillDisconnected) scheduleTrackerReconnect("manual_reconnect_timeout")
        }, TRACKER_RECONNECT_VERIFY_MS, TimeUnit.MILLISECONDS)
        return RecoveryResult(restartedTracker && loopback != null, loopback)
    }

    /**
     * Re-resolves the loopback URL for an origin URL and canonical id; null on an SDK error, a
     * blank or unchanged result, or a non-loopback host. A success bumps loopbackRearmGeneration.
     */
    internal fun refreshLoopbackUrl(
        originalUrl: String,
        channelId: String
    ): String? {
        val proxyUrl = runCatching {
            AlraVo.getInstance()?.parseStreamUrl(originalUrl, channelId)
        }.getOrElse {
            Log.w(TAG, "SwarmCloud loopback refresh failed")
            null
        }

        if (proxyUrl.isNullOrBlank() || proxyUrl == originalUrl) return null
        val host = runCatching { Uri.parse(proxyUrl).host }.getOrNull()
        return (proxyUrl.takeIf { host == "127.0.0.1" || host == "localhost" })
            ?.also { loopbackRearmGeneration.incrementAndGet() }
    }

    /**
     * Refreshes only SwarmCloud's loopback authorization for the current
     * stream; the tracker is left as it is.
     */
    fun refreshCurrentLoopbackAuthorization(reason: String): String? {
        if (!isCurrentStreamP2pAllowed()) return null
        val channelId = currentCanonicalId ?: return null
        val sourceUrl = currentOriginalUrl ?: return null
        val refreshed = runCatching {
            // The refresh is delegated to HlsLoopbackAuthorization; any exception counts as
            // failure, and a result is kept only with a loopback host.
            HlsLoopbackAuthorization.refresh(sourceUrl, channelId)
        }.getOrElse {
            Log.w(TAG, "SwarmCloud loopback authorization refresh failed")
            null
        }?.takeIf {
            val host = runCatching { Uri.parse(it).host }.getOrNull()
            host == "127.0.0.1" || host == "localhost"
        }
        P2pDiagnostics.event(
            "LOOPBACK_AUTH_REARMED reason=$reason success=${refreshed != null} " +
                "trackerPreserved=true"
        )
        return refreshed
    }
    /**
     * Re-resolves the current stream's loopback URL without recreating the engine.
     */
    fun recreateCurrentPlaybackUrl(
        @Suppress("UNUSED_PARAMETER") context: Context,
        reason: String
    ): String? {
        if (!isCurrentStreamP2pAllowed()) return null
        val channelId = currentCanonicalId ?: return null
        val sourceUrl = currentOriginalUrl ?: return null
        val refreshed = refreshLoopbackUrl(sourceUrl, channelId)
        // A fresh loopback URL while the tracker is down also starts tracker recovery.
        if (refreshed != null && !statistics.connected) {
            scheduleTrackerReconnect("auth_rotation")
        }
        P2pDiagnostics.event(
            "LOOPBACK_AUTH_ROTATED reason=$reason success=${refreshed != null} " +
                "engineRecreated=false"
        )
        return refreshed
    }

    /**
     * Tears the session down: the watchdog is cancelled without interrupting a running pass,
     * generation and ticket bumps make every pending task return, the stream identity is cleared,
     * the SDK's P2P is stopped and counters reset. With no current stream it still bumps the
     * counters and calls stopP2p.
     */
    fun stopCurrentStream() {
        connectionWatchdog?.cancel(false)
        connectionWatchdog = null
        playbackGeneration.incrementAndGet()
        currentOriginalUrl = null
        currentCanonicalId = null
        currentContentType = null
        currentContentId = null
        trackerWasConnected = false
        hadPeerActivityForCurrentStream = false
        reconnectAttempt = 0
        reconnectTicket.incrementAndGet()
        reconnectScheduled.set(false)
        runCatching { AlraVo.getInstance()?.stopP2p() }
        statistics = Statistics()
    }

    /** Stops the P2P stream of [contentId] if it is the current one; another stream is left alone. */
    fun releaseStream(contentId: String) {
        // Compares with the trimmed id stored by resolveP2pUrl, so surrounding whitespace in
        // contentId does not matter.
        if (currentContentId == contentId.trim()) stopCurrentStream()
    }

    /**
     * Failures before the first tracker connection, and layers other than tracker and signal, are
     * ignored.
     */
    fun onEngineFailure(layer: String) {
        if (!trackerWasConnected) return
        if (layer == "tracker" || layer == "signal") {
            scheduleTrackerReconnect("${layer}_exception")
        }
    }

    /**
     * Schedules one tracker reconnect attempt for the current stream, then
     * verifies the connection and schedules the next attempt if it is still down.
     */
    private fun scheduleTrackerReconnect(reason: String) {
        // Does nothing without a current allowed stream or while another attempt or verify is
        // pending.
        if (!isCurrentStreamP2pAllowed()) return
        val channelId = currentCanonicalId ?: return
        if (!reconnectScheduled.compareAndSet(false, true)) return
        val generation = playbackGeneration.get()
        val ticket = reconnectTicket.incrementAndGet()
        // The cap keeps the counter from overflowing; every attempt above 3 already gets the
        // 15-minute delay and a full rearm.
        val attempt = (reconnectAttempt + 1).coerceAtMost(Int.MAX_VALUE - 1)
        reconnectAttempt = attempt
        val delay = trackerReconnectDelayMs(attempt)
        P2pDiagnostics.event(
            "TRACKER_RECOVERY_SCHEDULED reason=$reason attempt=$attempt " +
                "phase=${if (attempt <= TRACKER_FAST_RECONNECT_DELAYS_MS.size) "fast" else "maintenance"} " +
                "delayMs=$delay"
        )
        reconnectExecutor.schedule({
            // A stale ticket means a connection, a stop or a new stream took over and already
            // reset the flag.
            if (ticket != reconnectTicket.get()) return@schedule
            val latest = playbackGeneration.get()
            if (latest != generation ||
                currentCanonicalId != channelId
            ) {
                reconnectScheduled.set(false)
                return@schedule
            }
            if (!isCurrentStreamP2pAllowed()) {
                reconnectScheduled.set(false)
                return@schedule
            }
            // Attempts 1 to 3, or any attempt with no stored origin URL, restart the tracker in
            // place; from attempt 4 the loopback URL is re-resolved. Either success bumps
            // loopbackRearmGeneration.
            val fullRearm = shouldFullyRearmTracker(attempt)
            val loopbackUrl = currentOriginalUrl
            // A full rearm re-resolves the loopback URL; otherwise the SDK's
            // tracker is restarted in place.
            val restarted = runCatching {
                // Generation and policy are checked again right before the SDK call, since the
                // delay may have been long.
                if (generation != playbackGeneration.get() || !isCurrentStreamP2pAllowed()) {
                    false
                } else if (fullRearm && loopbackUrl != null) {
                    refreshLoopbackUrl(loopbackUrl, channelId) != null
                } else {
                    (AlraVo.getInstance()?.restartP2p(channelId) == true)
                        .also { if (it) loopbackRearmGeneration.incrementAndGet() }
                }
            }.getOrDefault(false)
            P2pDiagnostics.event(
                "TRACKER_RECOVERY_ATTEMPT attempt=$attempt " +
                    "restarted=$restarted mode=${if (fullRearm) "FULL_REARM" else "FAST_RESTART"}"
            )
            // The verify task waits 6 seconds, releases the flag and, if still disconnected,
            // schedules the next attempt. Traced: attempt 1 runs at 2 s, verify at 8 s, attempt 2
            // at 12 s, verify at 18 s, attempt 3 at 26 s, verify at 32 s, then attempt 4 about 15
            // minutes later.
            reconnectExecutor.schedule({
                if (ticket != reconnectTicket.get()) return@schedule
                reconnectScheduled.set(false)
                val observedGeneration = playbackGeneration.get()
                if (observedGeneration != generation ||
                    currentCanonicalId != channelId
                ) return@schedule
                if (!isCurrentStreamP2pAllowed()) return@schedule
                if (!statistics.connected) {
                    scheduleTrackerReconnect("reconnect_timeout")
                }
            }, TRACKER_RECONNECT_VERIFY_MS, TimeUnit.MILLISECONDS)
        }, delay, TimeUnit.MILLISECONDS)
    }

    /**
     * One-shot check 60 seconds into a new stream that starts the backoff chain if the tracker
     * never connected; it carries no ticket, so only a generation or id change cancels it.
     */
    private fun scheduleInitialTrackerCheck(
        channelId: String
    ) {
        val generation = playbackGeneration.get()
        reconnectExecutor.schedule({
            if (generation != playbackGeneration.get() ||
                currentCanonicalId != channelId
            ) return@schedule
            if (!isCurrentStreamP2pAllowed()) return@schedule
            if (!statistics.connected) {
                P2pDiagnostics.event("TRACKER_INITIAL_TIMEOUT timeoutMs=$INITIAL_TRACKER_TIMEOUT_MS")
                scheduleTrackerReconnect("initial_connect_timeout")
            }
        }, INITIAL_TRACKER_TIMEOUT_MS, TimeUnit.MILLISECONDS)
    }

    /**
     * Runs every 15 minutes, first after 15 minutes; an earlier watchdog is cancelled here, and
     * any stale pass returns on the generation check.
     */
    private fun startConnectionWatchdog(
        channelId: String
    ) {
        connectionWatchdog?.cancel(false)
        val generation = playbackGeneration.get()
        connectionWatchdog = reconnectExecutor.scheduleWithFixedDelay({
            if (generation != playbackGeneration.get() ||
                currentCanonicalId != channelId
            ) return@scheduleWithFixedDelay
            if (!isCurrentStreamP2pAllowed()) return@scheduleWithFixedDelay
            val snapshot = statistics
            // Inactivity uses the monotonic clock and is clamped at zero.
            val inactiveForMs = TimeUnit.NANOSECONDS.toMillis(
                (System.nanoTime() - lastP2pActivityNanos).coerceAtLeast(0)
            )
            // The watchdog interval is also the staleness threshold, so a stream with past peer
            // activity that has been quiet for one whole interval is recovered.
            if (!trackerNeedsPeriodicRecovery(
                    connected = snapshot.connected,
                    peers = snapshot.peers,
                    inactiveForMs = inactiveForMs,
                    hadPeerActivity = hadPeerActivityForCurrentStream,
                    staleAfterMs = TRACKER_WATCHDOG_INTERVAL_MS
                )
            ) {
                P2pDiagnostics.event("TRACKER_WATCHDOG_HEALTHY peers=${snapshot.peers}")
                return@scheduleWithFixedDelay
            }
            P2pDiagnostics.event(
                "TRACKER_WATCHDOG_RECOVERY connected=${snapshot.connected} " +
                    "peers=${snapshot.peers} inactiveForMs=$inactiveForMs"
            )
            // Uses the normal backoff path, so it is skipped while a chain is pending and
            // continues from the current attempt count.
            scheduleTrackerReconnect("periodic_watchdog")
        }, TRACKER_WATCHDOG_INTERVAL_MS, TRACKER_WATCHDOG_INTERVAL_MS, TimeUnit.MILLISECONDS)
    }

    private fun markP2pActivity() {
        hadPeerActivityForCurrentStream = true
        lastP2pActivityNanos = System.nanoTime()
    }

    /**
     * Starting the clock at now gives a new stream a full interval before it can look stale.
     */
    private fun resetP2pActivity() {
        hadPeerActivityForCurrentStream = false
        lastP2pActivityNanos = System.nanoTime()
    }

    /**
     * Needs all four stream fields and asks the route policy on each call, so a policy change
     * takes effect at the next check; it passes the trimmed content id, not the canonical one.
     */
    fun isCurrentStreamP2pAllowed(): Boolean {
        val contentType = currentContentType ?: return false
        val channelId = currentContentId ?: return false
        if (currentCanonicalId == null || currentOriginalUrl == null) return false
        return MediaRouteManager.decide(contentType, channelId).allowed
    }
}
