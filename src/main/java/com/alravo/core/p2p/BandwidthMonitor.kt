package com.alravo.core.p2p

/**
 * The smoothed HTTP download speed in bytes per millisecond, shared by a scheduler's synthesizers.
 * Peers together slower than this are worth replacing by HTTP.
 */
class BandwidthMonitor {
    /**
     * Volatile, so a speed written on one thread is seen by synthesizers on others; it is 0 until
     * set.
     */
    @Volatile
    var speed = 0

    val httpSpeed: Int
        get() = speed
}
