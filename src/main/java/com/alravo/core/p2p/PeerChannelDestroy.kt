/*
 * Task that closes and nulls the data channel, then the connection, marks the peer closed, and
 * shuts its executor down unless that has already happened.
 */
package com.alravo.core.p2p

internal class PeerChannelDestroy(private val peer: PeerChannel) : () -> Unit {

    override fun invoke() {
        if (peer.dataChannel != null) {
            peer.dataChannel?.close()
            peer.dataChannel = null
        }
        if (peer.connection != null) {
            peer.connection?.close()
            peer.connection = null
        }
        peer.closed = true
        peer.disposed = false
        // `shutdown` lets already queued tasks run but rejects any new submissions.
        if (!peer.executor.isShutdown) peer.executor.shutdown()
    }


}
