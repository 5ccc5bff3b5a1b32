/*
 * Keeps a queue of initiator PeerChannels built ahead of need with no listener, so their offers
 * and candidates pile up in pendingSignals. When config.isICEPreflight is set, construction fills
 * it with 15 such channels.
 */
package com.alravo.core.p2p

import java.util.Random
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Preshared Peer Connections in a pool
 */
class PeerChannelPool(val config: P2pConfig) {
    val connections = ConcurrentLinkedQueue<PeerChannel>()

    @Synchronized
    fun hasPendingSignals(): Boolean {
        if (connections.isEmpty()) return false
        // Looks only at the head channel; an empty queue yields false.
        return connections.firstOrNull()?.pendingSignals?.size ?: 0 > 0
    }

    fun createPreflightConnection(): PeerChannel {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        val sb = StringBuilder(10)
        val random = Random()
        // Draws 10 characters from the 62-character alphanumeric set.
        for (i in 0..9) {
            sb.append(chars[random.nextInt(chars.length)])
        }
        val label = sb.toString()
        return PeerChannel(label, true, null, config.iceServers)
    }

    @Synchronized
    fun clearConnections() {
        connections.forEach {
            it.dispose()
        }
        connections.clear()
    }

    init {
        if (config.isICEPreflight) {
            synchronized(this) {
                // The queue is still empty here, so clearing disposes nothing.
                clearConnections()
                for (n in 0..14) {
                    connections.add(createPreflightConnection())
                }
            }
        }
    }
}
