/*
 * Task that builds the peer's connection with true and no description, unlike the offer task,
 * which passes false and the remote SDP; it logs the label first when debug logging is on.
 */
package com.alravo.core.p2p

import com.alravo.core.logger.P2PLogger
import com.alravo.core.logger.Logger

internal class PeerChannelCreateConnection (private val peer: PeerChannel) : () -> Unit {
    override fun invoke() {
        if (P2PLogger.isDebugEnabled()) {
            Logger.debug("createPeerConnection for ${peer.label}")
        }
        peer.connection = peer.createConnection(true, null)
    }
}
