package com.alravo.core.utils

class DomainRotator(private val domains: List<String>) {
    @Volatile
    private var currentIndex = 0

    @Synchronized
    fun currentDomain(): String = domains[currentIndex]

    /** Moves to the next domain; returns false once the rotation wraps back to the first. */
    @Synchronized
    fun next(): Boolean {
        // The index wraps with modulo; an empty list fails here on division by zero.
        currentIndex = (currentIndex + 1) % domains.size
        // False means a full cycle has completed and the first domain is current again.
        return currentIndex != 0
    }

    @Synchronized
    fun getStats(): String = "domain ${currentIndex + 1} of ${domains.size}: ${domains[currentIndex]}"
}
