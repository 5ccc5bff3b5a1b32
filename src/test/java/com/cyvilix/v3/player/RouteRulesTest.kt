package com.cyvilix.v3.player

import org.junit.Assert.assertEquals
import org.junit.Test

class RouteRulesTest {
    @Test
    fun planKeepsConfiguredOrderSkippingDisabledMissingAndRepeatedUrls() {
        val config = MediaRouteConfig(
            p2pEnabled = false,
            directEmergencyEnabled = true,
            order = listOf(MediaRoute.DIRECT_EMERGENCY, MediaRoute.P2P_LOCAL, MediaRoute.PROXY_PRIMARY, MediaRoute.PROXY_SECONDARY),
        )
        val inputs = RouteInputs(
            p2pUrl = "http://127.0.0.1:9/p2p.m3u8",
            proxyPrimaryUrl = "https://proxy/a.m3u8",
            proxySecondaryUrl = "http://origin/a.m3u8",
            directUrl = "http://origin/a.m3u8",
        )

        val plan = MediaRoutePolicy.plan(config, inputs)

        // P2P is disabled; the secondary proxy repeats the direct URL, so only the earlier one stays.
        assertEquals(listOf(MediaRoute.DIRECT_EMERGENCY, MediaRoute.PROXY_PRIMARY), plan.map { it.route })
        assertEquals(listOf(15_000L, 12_000L), plan.map { it.timeoutMs })
        assertEquals(emptyList<RouteCandidate>(), MediaRoutePolicy.plan(config.copy(emergencyDisableAll = true), inputs))
    }

    @Test
    fun breakerOpensAtThresholdThenGrantsOneHalfOpenTrial() {
        var now = 0L
        val breaker = ProxyCircuitBreaker(CircuitBreakerConfig(failureThreshold = 2, openDurationMs = 1_000L)) { now }

        breaker.failure()
        assertEquals(CircuitPermit.ALLOWED, breaker.permit())
        breaker.failure()
        assertEquals(CircuitPermit.OPEN, breaker.permit())
        now = 1_000L
        assertEquals(CircuitPermit.HALF_OPEN, breaker.permit())
        assertEquals(CircuitPermit.OPEN, breaker.permit())
        breaker.success()
        assertEquals(CircuitPermit.ALLOWED, breaker.permit())
    }
}
