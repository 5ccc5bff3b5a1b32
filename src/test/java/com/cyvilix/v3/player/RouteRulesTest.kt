/*
 * Checks three route pieces on their own. MediaRoutePolicy.plan turns a config and input URLs into
 * ordered candidates. ProxyCircuitBreaker steps through its permits on an injected clock.
 * SwarmLoopbackPlaylistBridge keeps serving after a client resets its connection. None of these
 * tests use Robolectric.
 */
package com.cyvilix.v3.player

import java.net.Socket
import java.net.URI
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Test

class RouteRulesTest {
    @Test
    fun planKeepsConfiguredOrderSkippingDisabledMissingAndRepeatedUrls() {
        // The configured order puts direct first, ahead of P2P and both proxies.
        val config = MediaRouteConfig(
            p2pEnabled = false,
            directEmergencyEnabled = true,
            order = listOf(MediaRoute.DIRECT_EMERGENCY, MediaRoute.P2P_LOCAL, MediaRoute.PROXY_PRIMARY, MediaRoute.PROXY_SECONDARY),
        )
        // The secondary proxy and the direct URL are the same string.
        val inputs = RouteInputs(
            p2pUrl = "http://127.0.0.1:9/p2p.m3u8",
            proxyPrimaryUrl = "https://proxy/a.m3u8",
            proxySecondaryUrl = "http://origin/a.m3u8",
            directUrl = "http://origin/a.m3u8",
        )

        val plan = MediaRoutePolicy.plan(config, inputs)

        // P2P is disabled; the secondary proxy repeats the direct URL, so only the earlier one stays.
        assertEquals(listOf(MediaRoute.DIRECT_EMERGENCY, MediaRoute.PROXY_PRIMARY), plan.map { it.route })
        // The direct candidate gets 15 s and the primary proxy 12 s.
        assertEquals(listOf(15_000L, 12_000L), plan.map { it.timeoutMs })
        // emergencyDisableAll empties the plan even though direct is enabled.
        assertEquals(emptyList<RouteCandidate>(), MediaRoutePolicy.plan(config.copy(emergencyDisableAll = true), inputs))
    }

    @Test
    fun breakerOpensAtThresholdThenGrantsOneHalfOpenTrial() {
        var now = 0L
        // Two failures open it for one second. The clock lambda reads now, so the test moves time
        // by assigning to it.
        val breaker = ProxyCircuitBreaker(CircuitBreakerConfig(failureThreshold = 2, openDurationMs = 1_000L)) { now }

        breaker.failure()
        // A single failure is below the threshold of two.
        assertEquals(CircuitPermit.ALLOWED, breaker.permit())
        breaker.failure()
        assertEquals(CircuitPermit.OPEN, breaker.permit())
        now = 1_000L
        // At exactly 1000 ms the open period is over and one trial is granted.
        assertEquals(CircuitPermit.HALF_OPEN, breaker.permit())
        // A second request during that trial is refused.
        assertEquals(CircuitPermit.OPEN, breaker.permit())
        breaker.success()
        // A success returns the breaker to allowing requests.
        assertEquals(CircuitPermit.ALLOWED, breaker.permit())
    }

    @Test
    fun playlistBridgeOutlivesAClientThatResetsItsConnection() {
        val uncaught = Collections.synchronizedList(mutableListOf<Throwable>())
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Collects exceptions that nothing catches on any thread, including the bridge's threads.
        Thread.setDefaultUncaughtExceptionHandler { _, error -> uncaught += error }
        try {
            SwarmLoopbackPlaylistBridge().use { bridge ->
                val port = URI(bridge.playbackUrl).port
                // A linger time of 0 makes close send a TCP reset instead of a normal close.
                Socket("127.0.0.1", port).apply { setSoLinger(true, 0) }.close()
                // The next request is still answered; with no upstream set, that is a 503.
                val status = Socket("127.0.0.1", port).use { socket ->
                    socket.getOutputStream().write("GET /manifest.m3u8 HTTP/1.1\r\n\r\n".toByteArray())
                    socket.getInputStream().bufferedReader().readLine()
                }
                assertEquals("HTTP/1.1 503 Service Unavailable", status)
                // Gives the bridge time to fail on the reset connection before the collected
                // exceptions are checked.
                Thread.sleep(300)
            }
        } finally {
            // Restores the previous handler even if an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
        // No thread ended with an uncaught exception.
        assertEquals(emptyList<Throwable>(), uncaught.toList())
    }
}
