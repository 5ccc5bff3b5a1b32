/*
 * Decides whether playback may use P2P by running checks in a fixed order; the first check that
 * fails gives a disabled decision with its reason.
 */
package com.cyvilix.v3.player

object P2pPilotPolicy {
    fun decide(c: P2pPilotConfig?, type: String, id: String?, now: Long, platform: String? = null) = when {
        c == null || c.configurationVersion <= 0L -> P2pDecision(false, P2pDecisionReason.CONFIG_MISSING)
        // Expiry equal to now already counts as expired.
        c.expiresAtEpochMs <= now -> P2pDecision(false, P2pDecisionReason.CONFIG_EXPIRED)
        c.emergencyDisable -> P2pDecision(false, P2pDecisionReason.EMERGENCY_DISABLED)
        !c.p2pEnabled -> P2pDecision(false, P2pDecisionReason.DISABLED)
        type != "live" -> P2pDecision(false, P2pDecisionReason.NOT_LIVE)
        // A null platform or an empty allow list skips this check.
        platform != null && c.allowedPlatforms.isNotEmpty() && platform !in c.allowedPlatforms -> P2pDecision(false, P2pDecisionReason.PLATFORM_NOT_ALLOWED)
        id.isNullOrBlank() -> P2pDecision(false, P2pDecisionReason.CHANNEL_NOT_ALLOWED)
        else -> P2pDecision(true, P2pDecisionReason.ALLOWED)
    }
}
