/*
 * Send-completion callback: success triggers the peer's next send, and failure clears its sending
 * flag and logs an error.
 */
package com.alravo.core.p2p

import com.alravo.core.logger.Logger

internal class DataChannelSendCallback(private val peer: DataChannelPeer) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (!success) {
            peer.sending = false
            Logger.error("datachannel send buffer error!")
            return
        }
        peer.sendNextData()
    }
}
