/*
 * Connection-level events of one peer's data channel: open, close, failure and timeouts (each with
 * a fatal flag), signaling messages relayed through the peer, requests for the peer list, and the
 * peer's metadata along with the peers it shares.
 */
package com.alravo.core.p2p

import com.alravo.core.tracking.Peer
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * Connection-level events of a peer's data channel, handled by the tracker client.
 */
interface DataChannelListener {
    fun onDataChannelClose(peer: DataChannelPeer, fatal: Boolean)
    fun onDataChannelFail(peer: DataChannelPeer, fatal: Boolean)
    fun onDataChannelGetPeers(peer: DataChannelPeer)
    fun onDataChannelMetaData(peer: DataChannelPeer, fields: JsonObject, sharedPeers: List<Peer>)
    fun onDataChannelOpen(peer: DataChannelPeer)
    /**
     * Relays a signaling message between two other peers through this channel; sessionId and
     * sessionInitiator identify the session.
     */
    fun onDataChannelPeerSignal(
        peer: DataChannelPeer, action: String, toPeerId: String, fromPeerId: String,
        data: JsonObject?, sessionId: String?, sessionInitiator: Boolean,
    )
    fun onDataChannelSignal(peer: DataChannelPeer, data: JsonArray)
    fun onDataChannelTimeout(peer: DataChannelPeer, maxTimeout: Boolean, fatal: Boolean)
}
