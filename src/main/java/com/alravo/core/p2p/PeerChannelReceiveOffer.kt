/*
 * Task that sets the peer's connection to a new one built with false and the received SDP.
 */
package com.alravo.core.p2p

internal class PeerChannelReceiveOffer(private val peer: PeerChannel, private val sdpDescription: String?) : () -> Unit {

    override fun invoke() {
        peer.connection = peer.createConnection(false, sdpDescription)
    }
}
