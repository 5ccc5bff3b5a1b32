package com.cyvilix.v3.player

/** What a proxy breaker answers: pass, blocked, or the single trial after the open period. */
enum class CircuitPermit {
    /**
     * Only ALLOWED and HALF_OPEN let a request through; OPEN blocks it.
     */
    ALLOWED, OPEN, HALF_OPEN
}
