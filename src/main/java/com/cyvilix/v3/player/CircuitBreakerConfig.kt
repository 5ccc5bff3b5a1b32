package com.cyvilix.v3.player

/** A proxy breaker opens after [failureThreshold] failures in a row and stays open [openDurationMs]. */
data class CircuitBreakerConfig(
    val failureThreshold: Int = 3,
    val openDurationMs: Long = 60_000L,
)
