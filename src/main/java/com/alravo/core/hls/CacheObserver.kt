/*
 * Reacts to segment cache events for an HlsScheduler owner. When a segment is added, it destroys
 * any builder for that sn and level, tells peers the segment is complete, records it in the bitset
 * state and wakes waiters on its segId. When a segment leaves memory or disk, it either clears the
 * owner's records for that sn or tells connected peers it was lost, depending on seed-only mode
 * and the disk cache limit.
 */
package com.alravo.core.hls

import com.alravo.core.download.SegmentWaitRegistry
import com.alravo.core.logger.Logger
import com.alravo.core.logger.P2PLogger
import com.alravo.core.segment.SegmentBase
import com.alravo.core.segment.SegmentKeys
import com.alravo.core.segment.SegmentManager
import com.alravo.core.segment.SegmentState

internal class CacheObserver(private val owner: HlsScheduler) : SegmentManager.Observer {
  override fun onSegmentAdded(segId: String, segment: SegmentBase) {
    if (P2PLogger.isDebugEnabled()) {
      Logger.debug("cacheManager onSegmentAdded ${segment.sn}")
    }
    owner.segmentBuilders.destroyByKey(SegmentKeys.formatKey(segment.sn, segment.level))
    owner.notifyAllPeers(
        segment.sn,
        segId,
        segment.level,
        segment.bufLength,
        SegmentState.COMPLETE,
    )
    val levelMap = owner.bitsetManager.levelMap(segment.level)
    val obj = levelMap[segment.sn]
    // Both branches record COMPLETE and clear the count. An entry that is already COMPLETE is left
    // alone, and its count stays.
    if (obj != null && obj.state != SegmentState.COMPLETE) {
      owner.bitsetManager.putSegment(
          segment.sn,
          segment.level,
          segId,
          SegmentState.COMPLETE,
          null,
      )
      owner.segmentCounts.forLevel(segment.level).remove(segment.sn)
    } else if (obj == null) {
      owner.bitsetManager.putSegment(
          segment.sn,
          segment.level,
          segId,
          SegmentState.COMPLETE,
          null,
      )
      owner.segmentCounts.forLevel(segment.level).remove(segment.sn)
    }
    SegmentWaitRegistry.deliver(segId, segment)
  }

  override fun onMemorySegmentRemoved(sn: Long, segId: String, level: Int) {
    if (owner.isSeedOnly) {
      owner.lastPrefetchSn = sn
      owner.bitsetManager.levelMap(level).remove(sn)
      owner.segmentCounts.forLevel(level).remove(sn)
      owner.snToSegId.remove(sn)
    } else if (owner.config.diskCacheLimit == 0L) {
      // The loop runs over a copy, so changes to the peer map while sending do not disturb it.
      for (peer in ArrayList(owner.peerMap.peers.values)) {
        if (peer.connected) {
          peer.sendLost(sn, segId, level)
        }
      }
    }
  }

  override fun onDiskSegmentRemoved(sn: Long, segId: String, level: Int) {
    owner.lastPrefetchSn = sn
    if ((!owner.isSeedOnly) && SegmentStateMap.hasSegment(owner.bitsetManager, sn, level)) {
      owner.bitsetManager.levelMap(level).remove(sn)
      owner.segmentCounts.forLevel(level).remove(sn)
      owner.snToSegId.remove(sn)
      for (peer in ArrayList(owner.peerMap.peers.values)) {
        if (peer.connected) {
          peer.sendLost(sn, segId, level)
        }
      }
    }
  }
}
