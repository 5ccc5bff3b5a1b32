/*
 * Writes P2P diagnostic lines to the Android log under a fixed tag, and swallows any logging
 * failure. session logs the content and channel ids and the parsed origin and loopback URLs. It
 * then schedules ten SwarmCloudManager snapshots, from 5 to 240 seconds later, on one background
 * thread. Each snapshot is logged twice; the second copy carries the most recently reported player
 * state.
 */
package com.cyvilix.v3.player

import android.net.Uri
import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object P2pDiagnostics {
    private const val TAG = "P2P_DIAG"
    private const val DUAL_TEST_TAG = "P2P_DUAL_TEST"
    /**
     * A daemon thread, so pending metric tasks do not keep the JVM alive.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "cyvilix-p2p-diag").apply { isDaemon = true }
    }
    /**
     * Volatile because callers write it while the executor thread reads it.
     */
    @Volatile private var playerState = "UNKNOWN"

    fun event(message: String) {
        runCatching { Log.i(TAG, "[$TAG] $message") }
    }

    fun playerState(state: String) {
        playerState = state
    }

    fun session(originalUrl: String, contentId: String, channelId: String, loopbackUrl: String) {
        // A URL that cannot be parsed is logged as UNAVAILABLE, and a missing loopback gives port
        // -1.
        val origin = runCatching { Uri.parse(originalUrl) }.getOrNull()
        val loopback = runCatching { Uri.parse(loopbackUrl) }.getOrNull()
        event("CONTENT_ID=$contentId")
        event("CHANNEL_ID=$channelId")
        event("SWARM_ID=$channelId")
        event("TRACKER_ZONE=USA TRACKER_HOST=us.swarmcloud.org")
        event("ORIGIN_SCHEME=${origin?.scheme ?: "UNAVAILABLE"} ORIGIN_HOST=${origin?.host ?: "UNAVAILABLE"}")
        event("LOOPBACK_HOST=${loopback?.host ?: "UNAVAILABLE"} LOOPBACK_PORT=${loopback?.port ?: -1}")
        event("PLAYER_URL_SOURCE=SWARMCLOUD")
        event("SWARM_JOIN_START")
        scheduleMetrics()
    }

    private fun scheduleMetrics() {
        // Each session call adds another ten tasks, and earlier ones are not cancelled.
        listOf(5, 10, 20, 30, 45, 60, 90, 120, 180, 240).forEach { seconds ->
            executor.schedule(
                {
                    val s = SwarmCloudManager.snapshot()
                    event("METRICS t=${seconds}s connected=${s.connected} peers=${s.peers} p2pDownKb=${s.p2pDownKb} p2pUpKb=${s.p2pUpKb} httpDownKb=${s.httpDownKb}")
                    runCatching {
                        Log.i(
                            DUAL_TEST_TAG,
                            "[$DUAL_TEST_TAG][MOBILE] t=${seconds}s connected=${s.connected} peers=${s.peers} httpDownKb=${s.httpDownKb} p2pDownKb=${s.p2pDownKb} p2pUpKb=${s.p2pUpKb} playerState=$playerState"
                        )
                    }
                },
                seconds.toLong(),
                TimeUnit.SECONDS
            )
        }
    }
}
