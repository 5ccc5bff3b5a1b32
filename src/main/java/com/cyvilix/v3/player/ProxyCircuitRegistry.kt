/*
 * Shares one circuit breaker per route; the config is used only when a route's breaker is first
 * created.
 */
package com.cyvilix.v3.player

import java.util.concurrent.ConcurrentHashMap

object ProxyCircuitRegistry {
    private val breakers = ConcurrentHashMap<MediaRoute, ProxyCircuitBreaker>()
    fun breaker(route: MediaRoute, config: CircuitBreakerConfig): ProxyCircuitBreaker = breakers.getOrPut(route) { ProxyCircuitBreaker(config) }
    fun clear() = breakers.clear()
}
