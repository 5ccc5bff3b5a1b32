package com.alravo.core.dash

import com.alravo.core.p2p.DataChannelPeer
import com.alravo.core.p2p.PieceUtils
import com.alravo.core.p2p.TargetPeers
import com.alravo.core.segment.SegmentState

/**
 * Selects P2P peers to serve a segment: a single complete peer when allowed,
 * otherwise two complete peers, otherwise a pairing of complete,
 * partial-forward and partial-reverse peers.
 */
object PeerSelector {

    fun selectPeer(peers: ArrayList<DataChannelPeer>, segId: String, singlePeerAllowed: Boolean): TargetPeers {
        // Full download already has highest priority.
        val fullPeers = filterPeersByState(peers, SegmentState.COMPLETE, segId)
        // A single complete peer is enough when allowed; the pair comes from
        // PieceUtils.createRandomPair.
        if (singlePeerAllowed && fullPeers.isNotEmpty()) {
            return PieceUtils.createRandomPair(fullPeers[0])
        }
        // Two complete peers are used as-is, before any partial peer is considered.
        if (fullPeers.size >= 2) {
            return TargetPeers(fullPeers[0], fullPeers[1])
        }

        val partialForwardPeers = filterPeersByState(peers, SegmentState.PARTIAL_FORWARD, segId)
        val partialReversePeers = filterPeersByState(peers, SegmentState.PARTIAL_REVERSE, segId)
        // Fewer than two complete peers, so partial forward and reverse holders are also passed in
        // for pairing.
        return PieceUtils.pairPeers(fullPeers, partialForwardPeers, partialReversePeers)
    }

    /** Filters [peers] whose [DashPeer.segmentStates] map matches [state] for [segId]. */
    fun filterPeersByState(
        peers: ArrayList<DataChannelPeer>,
        state: SegmentState,
        segId: String,
    ): ArrayList<DataChannelPeer> {
        val result = ArrayList<DataChannelPeer>()
        for (peer in peers) {
            // Every peer is cast to DashPeer; any other DataChannelPeer in the list throws
            // ClassCastException.
            val dashPeer = peer as DashPeer
            // Peers with no state map attached are never selected.
            if (dashPeer.segmentStates?.matches(segId, state) == true) {
                result.add(peer)
            }
        }
        return result
    }
}
