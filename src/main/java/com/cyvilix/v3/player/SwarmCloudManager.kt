package com.cyvilix.v3.player

private const val P2P_CANONICAL_ORIGIN_HOST = "origin-main.example"
private val P2P_ORIGIN_ALIASES = setOf(P2P_CANONICAL_ORIGIN_HOST, "origin-alias.example")
private val P2P_CONTENT_ID_PATTERN = Regex("[A-Za-z0-9_-]+")

// Groups: 1 = scheme, 2 = optional userinfo, 3 = host, 4 = optional port
private val P2P_ORIGIN_HOST_PATTERN = Regex("""^([A-Za-z][A-Za-z0-9+.-]*://)([^/@]*@)?([^/:?#]+)(:[0-9]+)?""")

internal fun trackerReconnectDelayMs(attempt: Int): Long {
    if (attempt <= 0) return 0L
    return when (attempt) {
        1 -> 2_000L
        2 -> 4_000L
        3 -> 8_000L
        else -> 900_000L
    }
}

internal fun shouldFullyRearmTracker(attempt: Int, fastRestartAttempts: Int = 3): Boolean =
    attempt > fastRestartAttempts

// Rewrites any known alias origin host to the canonical one so all aliases share one swarm.
internal fun p2pOriginUrlForSdk(originalUrl: String, contentId: String?): String {
    // A missing, blank or non-matching content id leaves the URL unchanged, so only streams with a
    // valid id are rewritten.
    if (contentId?.trim()?.matches(P2P_CONTENT_ID_PATTERN) != true) {
        return originalUrl
    }
    val match = P2P_ORIGIN_HOST_PATTERN.find(originalUrl) ?: return originalUrl
    // Host comparison is case-insensitive, but the canonical host is written in lowercase.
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
    return originalUrl.replaceRange(match.range, replacement)
}

internal fun canonicalP2pChannelId(contentType: String, contentId: String?): String? {
    val cleanId = contentId?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // A blank type falls back to "live", giving ids such as "live-abc".
    val cleanType = contentType.trim().lowercase().ifBlank { "live" }
    val typePattern = Regex("[a-z0-9_-]+")
    val idPattern = Regex("[A-Za-z0-9_-]+")
    if (!typePattern.matches(cleanType) || !idPattern.matches(cleanId)) {
        return null
    }
    return "$cleanType-$cleanId"
}

internal fun String.isP2pCompatibleStream(): Boolean {
    // Query and fragment are stripped first, so "a.M3U8?x=1" still counts as a playlist.
    val path = substringBefore('#').substringBefore('?').lowercase()
    return path.endsWith(".m3u8") || path.endsWith(".mpd")
}

internal fun shouldRestartTrackerForPlaybackRecovery(connected: Boolean): Boolean = !connected

internal fun trackerNeedsPeriodicRecovery(
    connected: Boolean,
    peers: Int,
    inactiveForMs: Long,
    hadPeerActivity: Boolean = peers > 0,
    staleAfterMs: Long = 900_000L,
): Boolean {
    // A tracker that is connected but has never had peers is never treated as stale; e.g. one peer
    // idle for 900000 ms or more triggers recovery.
    return !connected || ((peers > 0 || hadPeerActivity) && inactiveForMs >= staleAfterMs)
}
