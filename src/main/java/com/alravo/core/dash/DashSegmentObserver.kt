package com.alravo.core.dash

import com.alravo.core.logger.Logger
import com.alravo.core.logger.P2PLogger
import com.alravo.core.segment.SegmentBase
import com.alravo.core.segment.SegmentManager
import com.alravo.core.segment.SegmentState

/**
 * Segment cache observer:
 * - onDiskSegmentRemoved: notifies peers that a segment is no longer available.
 * - onMemorySegmentRemoved: forgets the segment in seed-only mode; otherwise
 *   notifies peers only when the disk cache is disabled.
 * - onSegmentAdded: notifies peers that a segment is now available.
 */
class DashSegmentObserver(private val loader: DashScheduler) : SegmentManager.Observer {

    override fun onDiskSegmentRemoved(sn: Long, segId: String, level: Int) {
        if (loader.isSeedOnly) return
        // Segments the peers were never told about produce no lost message.
        if (!loader.segmentAvailability.matches(segId, SegmentState.ANY)) return

        // Forget the segment and tell connected peers it is gone.
        loader.segmentAvailability.states.remove(segId)
        loader.segmentCounter.counts.remove(segId)

        // A snapshot copy is iterated so the peer map can change during sending.
        loader.peerMap.peers.values.toList().forEach { peer ->
            if (peer.connected) {
                // Sn -1 and level 0 are sent for disk removals, unlike the memory path, which
                // forwards its own values.
                peer.sendLost(-1, segId, 0)
            }
        }
    }

    override fun onMemorySegmentRemoved(sn: Long, segId: String, level: Int) {
        if (loader.isSeedOnly) {
            loader.segmentAvailability.states.remove(segId)
            loader.segmentCounter.counts.remove(segId)
            return
        }
        // Without a disk cache a segment evicted from memory is gone, so
        // connected peers are told.
        if (loader.config.diskCacheLimit == 0L) {
            loader.peerMap.peers.values.toList().forEach { peer ->
                if (peer.connected) {
                    peer.sendLost(sn, segId, level)
                }
            }
        }
    }

    override fun onSegmentAdded(segId: String, segment: SegmentBase) {
        if (P2PLogger.isDebugEnabled()) Logger.debug("cacheManager onSegmentAdded $segId")
        // Dropping the partial storage entry here means a completed segment is no longer served
        // from its partial builder.
        loader.storage.removeSegment(segId)
        loader.notifyAllPeers(segId, segment.bufLength, SegmentState.COMPLETE)

        val availability = loader.segmentAvailability
        val current = availability.states[segId]
        // A segment already marked complete is left as is, so the map is not trimmed again and its
        // count is kept.
        if (current != SegmentState.COMPLETE) {
            availability.states[segId] = SegmentState.COMPLETE
            // A bounded map keeps at most 20 entries.
            if (availability.bounded && availability.states.size > 20) {
                do {
                    // Same trimming as DashPeer.markSegment: the first enumerated keys are removed
                    // until 20 remain.
                    availability.states.remove(availability.states.keys().nextElement())
                } while (availability.states.size > 20)
            }
            loader.segmentCounter.counts.remove(segId)
        }
    }
}
