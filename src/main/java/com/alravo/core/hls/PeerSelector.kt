/*
 * Chooses a pair of peers to fetch a segment from, using each HlsPeer's recorded state for sn,
 * level and segId. Peers holding the complete segment are preferred. Otherwise, complete and
 * partially transferred peers go to PieceUtils.pairPeers.
 */
package com.alravo.core.hls

import com.alravo.core.p2p.DataChannelPeer
import com.alravo.core.p2p.PieceUtils
import com.alravo.core.p2p.TargetPeers
import com.alravo.core.segment.SegmentState

internal object PeerSelector {
  fun selectPeers(
      peers: List<DataChannelPeer>,
      sn: Long,
      level: Int,
      segId: String?,
      randomMode: Boolean,
  ): TargetPeers {
    val complete = filterPeers(peers, SegmentState.COMPLETE, sn, level, segId)
    if (randomMode && complete.isNotEmpty()) {
      return PieceUtils.createRandomPair(complete[0])
    }
    // With two or more complete peers, the first two in list order are taken.
    return if (complete.size >= 2) {
      TargetPeers(complete[0], complete[1])
    } else {
      val forward = filterPeers(peers, SegmentState.PARTIAL_FORWARD, sn, level, segId)
      val reverse = filterPeers(peers, SegmentState.PARTIAL_REVERSE, sn, level, segId)
      PieceUtils.pairPeers(complete, forward, reverse)
    }
  }

  fun filterPeers(
      peers: List<DataChannelPeer>,
      state: SegmentState,
      sn: Long,
      level: Int,
      segId: String?,
  ): ArrayList<DataChannelPeer> {
    val result = ArrayList<DataChannelPeer>()
    for (peer in peers) {
      // Every peer in the list must be an HlsPeer, or the cast throws ClassCastException.
      val hlsPeer = peer as HlsPeer
      if (hlsPeer.segmentMap?.matches(sn, level, segId, state) == true) {
        result.add(peer)
      }
    }
    return result
  }
}
