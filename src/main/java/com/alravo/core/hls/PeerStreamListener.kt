/*
 * Relays a segment stream to a requesting peer. The peer is marked as holding the segment, and
 * buffered packets and later data are queued while it is uploading. The upload ends once all
 * attachments arrive, the last chunk arrives, or the stream aborts.
 */
package com.alravo.core.hls

import com.alravo.core.logger.Logger
import com.alravo.core.p2p.DataChannelPeer
import com.alravo.core.p2p.PieceMsg
import com.alravo.core.p2p.StreamListener
import com.alravo.core.segment.SegmentState
import java.nio.ByteBuffer

internal class PeerStreamListener(
    private val peer: DataChannelPeer,
    private val sn: Long,
    private val level: Int,
    private val syncInfo: PieceMsg,
) : StreamListener {
  override fun getPeerId(): String = peer.remotePeerId

  override fun onInitialBufferArray(bufArr: List<ByteBuffer>) {
    (peer as HlsPeer)
        .putSegment(sn, level, syncInfo.segId, SegmentState.COMPLETE, syncInfo.dataSize)
    if (bufArr.isNotEmpty() && peer.uploading) {
      for (buffer in bufArr) {
        peer.enqueueData(buffer)
      }
    }
    // If the initial buffers already match syncInfo.attachments, e.g. 3 of 3, the upload finishes
    // now. With 2 of 3 it waits for onData with last set.
    if (bufArr.size == syncInfo.attachments) {
      peer.onUploadComplete()
    } else {
      Logger.info("syn had ${bufArr.size}/${syncInfo.attachments} packets, wait for remain from upstream")
    }
  }

  override fun onData(data: ByteBuffer, last: Boolean) {
    if (peer.uploading) {
      peer.enqueueData(data)
    }
    if (last) {
      peer.onUploadComplete()
    }
  }

  override fun onAbort(reason: String, message: String?) {
    peer.abortPiece(reason, message, true)
    peer.onUploadComplete()
  }
}
