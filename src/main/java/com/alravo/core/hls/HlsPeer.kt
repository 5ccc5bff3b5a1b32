/*
 * Extends DataChannelPeer with an optional SegmentStateMap recording which segments the remote
 * peer holds. While that map is null, putSegment and removeSegment do nothing and hasSegment
 * returns false.
 */
package com.alravo.core.hls

import com.alravo.core.p2p.DataChannelPeer
import com.alravo.core.p2p.P2pConfig
import com.alravo.core.p2p.PeerChannelPool
import com.alravo.core.segment.SegmentState
import com.alravo.core.tracking.TrackerClient

internal class HlsPeer(
    peerId: String,
    remotePeerId: String,
    initiator: Boolean,
    config: P2pConfig,
    tracker: TrackerClient?,
    isSeedOnly: Boolean,
    channel: String,
    sessionId: String?,
    channelPool: PeerChannelPool?,
) :
    DataChannelPeer(
        peerId,
        remotePeerId,
        initiator,
        config,
        tracker,
        isSeedOnly,
        channel,
        sessionId,
        channelPool,
    ) {
  var segmentMap: SegmentStateMap? = null

  @Synchronized
  fun putSegment(sn: Long, level: Int, segId: String, state: SegmentState, size: Int) {
    segmentMap?.putSegment(sn, level, segId, state, size)
  }

  fun removeSegment(sn: Long, level: Int) {
    segmentMap?.levelMap(level)?.remove(sn)
  }

  companion object {
    fun hasSegment(peer: HlsPeer, sn: Long, level: Int): Boolean {
      // ANY with a null segId accepts any entry recorded for sn at that level, whatever its state
      // or id.
      return peer.segmentMap?.matches(sn, level, null, SegmentState.ANY) ?: false
    }
  }
}
