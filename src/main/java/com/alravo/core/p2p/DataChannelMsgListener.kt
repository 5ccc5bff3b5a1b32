/*
 * Segment exchange between two peers: requests, pieces and their acks, cancels and aborts, HAVE
 * and LOST announcements, not-found replies and download errors. DashScheduler uses sn -1 and
 * level 0 in these messages and knows a segment by segId alone. It also handles a null segId in a
 * request by replying with not-found.
 */
package com.alravo.core.p2p

/**
 * Segment-exchange messages received from a peer, handled by the scheduler.
 */
interface DataChannelMsgListener {
    fun onDataChannelRequest(peer: DataChannelPeer, segId: String?, sn: Long, level: Int, urgent: Boolean, reverse: Boolean)
    fun onDataChannelPiece(peer: DataChannelPeer, msg: PieceMsg)
    /**
     * A HAVE carries reverse and complete flags; DashScheduler turns them into a segment state,
     * and the reverse flag takes precedence.
     */
    fun onDataChannelHave(
        peer: DataChannelPeer, sn: Long, segId: String, level: Int, size: Int,
        reverse: Boolean, complete: Boolean, currLostSn: Long,
    )
    fun onDataChannelLost(peer: DataChannelPeer, sn: Long, segId: String?, level: Int)
    fun onDataChannelPieceAck(peer: DataChannelPeer, segId: String, size: Int, rate: Int)
    fun onDataChannelPieceNotFound(peer: DataChannelPeer, segId: String?, sn: Long, level: Int)
    fun onDataChannelPieceCancel(peer: DataChannelPeer, segId: String?, sn: Long, level: Int)
    fun onDataChannelPieceAbort(peer: DataChannelPeer, sn: Long, segId: String, level: Int, reason: String?)
    fun onDataChannelDisconnect(peer: DataChannelPeer)
    fun onDataChannelDownloadError(peer: DataChannelPeer, errorType: String?, sn: Long, level: Int)
}
