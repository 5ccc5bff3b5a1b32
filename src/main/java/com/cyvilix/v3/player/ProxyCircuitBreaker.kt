/*
 * Counts proxy failures and, once the threshold is reached, blocks calls for a set time, then lets
 * one trial call through.
 */
package com.cyvilix.v3.player

class ProxyCircuitBreaker(private val config: CircuitBreakerConfig, private val clock: () -> Long = { System.currentTimeMillis() }) {
    private var failures = 0
    private var openedAt = -1L
    private var halfOpenClaimed = false

    @Synchronized fun permit(): CircuitPermit {
        if (openedAt < 0L) return CircuitPermit.ALLOWED
        if (clock() - openedAt < config.openDurationMs) return CircuitPermit.OPEN
        // Only one caller gets the half-open trial until success or failure is reported.
        if (halfOpenClaimed) return CircuitPermit.OPEN
        halfOpenClaimed = true
        return CircuitPermit.HALF_OPEN
    }
    @Synchronized fun success() { failures = 0; openedAt = -1L; halfOpenClaimed = false }
    @Synchronized fun failure() {
        failures++; halfOpenClaimed = false
        if (failures >= config.failureThreshold.coerceAtLeast(1)) openedAt = clock()
    }
}
