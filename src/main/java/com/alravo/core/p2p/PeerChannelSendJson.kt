/*
 * Task that sends text on the peer's data channel only when the channel exists and is open;
 * otherwise the message is dropped without notice. A send exception is logged. Unless the peer is
 * disposed, the exception also marks the peer disconnected and reports a close to the listener.
 */
package com.alravo.core.p2p

import com.alravo.core.dash.ExceptionFormatter
import com.alravo.core.dash.ExceptionPrinter
import com.alravo.core.logger.Logger

internal class PeerChannelSendJson(private val peer: PeerChannel, private val msg: String) : () -> Unit {

    override fun invoke() {
        if (peer.dataChannel != null && peer.dataChannel!!.isOpen()) {
            try {
                peer.dataChannel!!.sendText(msg)
            } catch (e: Exception) {
                Logger.warn(ExceptionFormatter.format(ExceptionPrinter.stackTraceWriter(e, "<this>"), e))
                if (!peer.disposed) {
                    peer.connected = false
                    peer.listener?.peerChannelDidClose()
                }
            }
        }
    }
}
