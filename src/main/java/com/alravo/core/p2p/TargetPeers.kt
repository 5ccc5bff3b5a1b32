/*
 * Pairs a forward and a reverse peer with a prefetch-timeout flag.
 */
package com.alravo.core.p2p

data class TargetPeers(
    var forwardPeer: DataChannelPeer?,
    var reversePeer: DataChannelPeer?,
    var prefetchTimeout: Boolean = false
) {
    fun isEmpty() : Boolean {
        return forwardPeer == null && reversePeer == null
    }
}
