/*
 * Contract for tearing down with an optional reason and counting active peers.
 */
package com.alravo.core.p2p

interface Destroyer {
    fun destroy(reason: String?)
    fun activePeers(): Int
}
