/*
 * Pilot settings for P2P; by default P2P is off and emergencyDisable is on, so nothing is enabled.
 */
package com.cyvilix.v3.player

data class P2pPilotConfig(
    val p2pEnabled: Boolean = false,
    val allowedLiveChannelIds: Set<String> = emptySet(),
    val emergencyDisable: Boolean = true,
    val configurationVersion: Long = 0,
    val updatedAtEpochMs: Long = 0,
    val expiresAtEpochMs: Long = 0,
    val allowedPlatforms: Set<String> = emptySet()
)
