/*
 * Holds the per-route enable flags, timeouts, proxy endpoints and try order for media playback
 * routes. timeoutFor and isEnabled map each MediaRoute to its field so route planning can look
 * values up by route.
 */
package com.cyvilix.v3.player

data class MediaRouteConfig(
    val p2pEnabled: Boolean = false,
    val proxyPrimaryEnabled: Boolean = true,
    val proxySecondaryEnabled: Boolean = true,
    val directEmergencyEnabled: Boolean = false,
    val emergencyDisableAll: Boolean = false,
    val order: List<MediaRoute> = DEFAULT_ORDER,
    val p2pTimeoutMs: Long = 15_000L,
    val proxyPrimaryTimeoutMs: Long = 12_000L,
    val proxySecondaryTimeoutMs: Long = 12_000L,
    val directTimeoutMs: Long = 15_000L,
    val proxyPrimary: ProxyEndpointConfig = ProxyEndpointConfig(),
    val proxySecondary: ProxyEndpointConfig = ProxyEndpointConfig(),
    val proxyFailoverEnabled: Boolean = true,
    val circuitBreaker: CircuitBreakerConfig = CircuitBreakerConfig(),
) {
    fun timeoutFor(route: MediaRoute): Long = when (route) {
        MediaRoute.P2P_LOCAL -> p2pTimeoutMs
        MediaRoute.PROXY_PRIMARY -> proxyPrimaryTimeoutMs
        MediaRoute.PROXY_SECONDARY -> proxySecondaryTimeoutMs
        MediaRoute.DIRECT_EMERGENCY -> directTimeoutMs
    }

    fun isEnabled(route: MediaRoute): Boolean = when (route) {
        MediaRoute.P2P_LOCAL -> p2pEnabled
        MediaRoute.PROXY_PRIMARY -> proxyPrimaryEnabled
        // The secondary proxy counts as enabled only when both its own flag and
        // proxyFailoverEnabled are true, so turning failover off drops it even while
        // proxySecondaryEnabled stays true.
        MediaRoute.PROXY_SECONDARY -> proxySecondaryEnabled && proxyFailoverEnabled
        MediaRoute.DIRECT_EMERGENCY -> directEmergencyEnabled
    }

    companion object {
        /**
         * Local P2P is tried first, then the primary proxy, then the secondary proxy, with direct
         * last.
         */
        val DEFAULT_ORDER: List<MediaRoute> = listOf(
            MediaRoute.P2P_LOCAL,
            MediaRoute.PROXY_PRIMARY,
            MediaRoute.PROXY_SECONDARY,
            MediaRoute.DIRECT_EMERGENCY,
        )

        /**
         * With all defaults, P2P and direct are off and both proxies are on; the manager uses a
         * copy with P2P switched on when no route config has been set.
         */
        val SAFE_FALLBACK = MediaRouteConfig()
    }
}
