/*
 * Process-wide holder of the P2P pilot config, the route config, per-route proxy health and a
 * global proxy switch, each in an atomic reference so threads see whole values. routeConfig
 * derives the effective config on every call from the stored config and the switch, and
 * proxyInputs, isProxyMediaUrl and the circuit methods all read through it. Replacing the route
 * config or flipping the switch resets the circuit breakers and the health map.
 */
package com.cyvilix.v3.player

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

object MediaRouteManager {
    const val PLATFORM = "android_mobile"
    private val config = AtomicReference<P2pPilotConfig?>(null)
    private val routeConfigRef = AtomicReference<MediaRouteConfig?>(null)
    private val healthRef = AtomicReference<Map<MediaRoute, ProxyHealth>>(emptyMap())
    private val proxyEnabledRef = AtomicBoolean(true)

    fun updateP2pConfig(candidate: P2pPilotConfig): Boolean {
        val current = config.get()
        // A lower configurationVersion is rejected and an equal one replaces the stored config:
        // with 5 stored, candidate 4 returns false and candidate 5 returns true.
        if (current != null && candidate.configurationVersion < current.configurationVersion) {
            return false
        }
        config.set(candidate)
        // Stops any running stream once the new config turns P2P off or asks for emergency
        // disable.
        if (candidate.emergencyDisable || !candidate.p2pEnabled) {
            SwarmCloudManager.stopCurrentStream()
        }
        return true
    }

    fun clearP2pConfig() {
        config.set(null)
        SwarmCloudManager.stopCurrentStream()
    }

    /**
     * Returns 0 when no P2P config is stored.
     */
    fun p2pConfigurationVersion(): Long = config.get()?.configurationVersion ?: 0L

    fun decide(type: String, id: String?): P2pDecision =
        P2pPilotPolicy.decide(config.get(), type, id, System.currentTimeMillis(), PLATFORM)

    fun setRouteConfig(cfg: MediaRouteConfig?) {
        routeConfigRef.set(cfg)
        ProxyCircuitRegistry.clear()
        healthRef.set(emptyMap())
    }

    fun setProxyEnabled(enabled: Boolean) {
        // getAndSet returns the old value atomically, so the reset below runs only on a real
        // change, not on repeated calls with the same value.
        val prev = proxyEnabledRef.getAndSet(enabled)
        if (prev != enabled) {
            ProxyCircuitRegistry.clear()
            healthRef.set(emptyMap())
        }
    }

    fun isProxyEnabled(): Boolean = proxyEnabledRef.get()

    fun routeConfig(): MediaRouteConfig {
        // With no stored config, the defaults with P2P switched on are used.
        val base = routeConfigRef.get() ?: MediaRouteConfig.SAFE_FALLBACK.copy(p2pEnabled = true)
        val proxyEnabled = proxyEnabledRef.get()
        // Direct emergency is always enabled and always tried last.
        val filteredOrder = base.order.filter { route ->
            route != MediaRoute.DIRECT_EMERGENCY
        }.filter { route ->
            proxyEnabled || (route != MediaRoute.PROXY_PRIMARY && route != MediaRoute.PROXY_SECONDARY)
        } + MediaRoute.DIRECT_EMERGENCY

        // Example: with the switch off and order [PROXY_PRIMARY, P2P_LOCAL], the order becomes
        // [P2P_LOCAL, DIRECT_EMERGENCY] and both proxy flags become false.
        return base.copy(
            proxyPrimaryEnabled = base.proxyPrimaryEnabled && proxyEnabled,
            proxySecondaryEnabled = base.proxySecondaryEnabled && proxyEnabled,
            directEmergencyEnabled = true,
            order = filteredOrder,
        )
    }

    fun proxyInputs(contentType: String, contentId: String): Pair<String?, String?> {
        val cfg = routeConfig()
        // Either URL in the returned pair may be null.
        return ProxyRouteProvider.playbackUrl(cfg.proxyPrimary, PLATFORM, contentType, contentId) to
            ProxyRouteProvider.playbackUrl(cfg.proxySecondary, PLATFORM, contentType, contentId)
    }

    fun isProxyMediaUrl(url: String): Boolean {
        val cfg = routeConfig()
        return listOf(cfg.proxyPrimary, cfg.proxySecondary).any {
            ProxyRouteProvider.isMediaUrlFor(it, url)
        }
    }

    fun updateProxyHealth(values: Map<MediaRoute, ProxyHealth>) {
        healthRef.set(values)
    }

    /**
     * Non-proxy routes always pass. A reported health other than AVAILABLE blocks a proxy route
     * outright; with no reported health, the route is blocked only when its breaker is OPEN.
     */
    fun circuitAllows(route: MediaRoute): Boolean {
        if (route != MediaRoute.PROXY_PRIMARY && route != MediaRoute.PROXY_SECONDARY) return true
        val nativeState = healthRef.get()[route]
        if (nativeState != null && nativeState != ProxyHealth.AVAILABLE) return false
        return ProxyCircuitRegistry.breaker(route, routeConfig().circuitBreaker).permit() != CircuitPermit.OPEN
    }

    fun routeSucceeded(route: MediaRoute) {
        // Only the two proxy routes have breakers, so success and failure are recorded just for
        // them.
        if (route == MediaRoute.PROXY_PRIMARY || route == MediaRoute.PROXY_SECONDARY) {
            ProxyCircuitRegistry.breaker(route, routeConfig().circuitBreaker).success()
        }
    }

    fun routeFailed(route: MediaRoute) {
        if (route == MediaRoute.PROXY_PRIMARY || route == MediaRoute.PROXY_SECONDARY) {
            ProxyCircuitRegistry.breaker(route, routeConfig().circuitBreaker).failure()
        }
    }
}
