/*
 * Task that wraps received bytes in a `ByteBuffer` without copying them and passes it to the
 * peer's listener, if one is set.
 */
package com.alravo.core.p2p

import java.nio.ByteBuffer

internal class PeerChannelBinaryMessage(private val peer: PeerChannel, private val msg: ByteArray) : () -> Unit {

    override fun invoke() {
        val buf = ByteBuffer.wrap(msg)
        peer.listener?.didReceiveBinaryMessage(buf)
    }
}
