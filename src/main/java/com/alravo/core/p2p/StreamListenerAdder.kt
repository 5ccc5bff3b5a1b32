package com.alravo.core.p2p

/**
 * Something being loaded that peers can follow while it arrives.
 */
interface StreamListenerAdder {
    /**
     * reverse matches the direction of the peer's request.
     */
    fun addStreamListener(reverse: Boolean, handler: StreamListener)
    fun removeStreamListener(peerId: String)
}
