package com.alravo.core.dash

import com.alravo.core.p2p.DataChannelPeer
import com.alravo.core.p2p.P2pConfig
import com.alravo.core.p2p.PeerChannelPool
import com.alravo.core.segment.SegmentState
import com.alravo.core.tracking.TrackerClient

/**
 * A [DataChannelPeer] for MPEG-DASH that tracks which segments the remote
 * peer holds and in what state.
 */
class DashPeer(
    peerId: String,
    remotePeerId: String,
    isInitiator: Boolean,
    config: P2pConfig,
    tracker: TrackerClient?,
    isSeedOnly: Boolean,
    channel: String,
    peerSessionId: String?,
    channelPool: PeerChannelPool?,
) : DataChannelPeer(peerId, remotePeerId, isInitiator, config, tracker, isSeedOnly, channel, peerSessionId, channelPool) {

    companion object {
        /** Capacity of a bounded segment state map. */
        private const val MAX_SIZE = 20
    }

    /** Segment states known for the remote peer. */
    var segmentStates: SegmentStateMap? = null

    /**
     * Records [state] for [segId] in this peer's [SegmentStateMap], dropping
     * the first entries of a bounded map once it grows past [MAX_SIZE].
     */
    @Synchronized
    fun markSegment(segId: String, state: SegmentState) {
        // With no map attached for this peer, marking is a no-op.
        segmentStates?.let { map ->
            map.states[segId] = state
            // Only bounded maps are trimmed; an unbounded map grows with every distinct segment
            // id.
            if (map.bounded && map.states.size > MAX_SIZE) {
                do {
                    // Removes whichever key the map's enumeration yields first, which need not be
                    // the oldest one, until the size is back at MAX_SIZE.
                    map.states.remove(map.states.keys().nextElement())
                } while (map.states.size > MAX_SIZE)
            }
        }
    }

    /**
     * Removes [segId] from this peer's [SegmentStateMap].
     */
    fun removeSegment(segId: String) {
        segmentStates?.states?.remove(segId)
    }

}
