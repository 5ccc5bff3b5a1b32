/*
 * Task that writes a `String` as text or a `ByteBuffer` as binary to the peer's open data channel.
 * Any other type is ignored. A send failure is handled as in `PeerChannelSendJson`.
 */
package com.alravo.core.p2p

import com.alravo.core.dash.ExceptionFormatter
import com.alravo.core.dash.ExceptionPrinter
import com.alravo.core.logger.Logger
import java.nio.ByteBuffer

internal class PeerChannelWrite(private val peer: PeerChannel, private val data: Any) : () -> Unit {

    override fun invoke() {
        if (peer.dataChannel != null && peer.dataChannel!!.isOpen()) {
            try {
                when (data) {
                    is String -> {
                        peer.dataChannel!!.sendText(data)
                    }
                    is ByteBuffer -> {
                        // This sends the entire backing array regardless of position and limit; a
                        // buffer without an accessible array throws, and the catch below handles
                        // that.
                        peer.dataChannel!!.sendBinary(data.array())
                    }
                }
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
