/*
 * Keeps segments in memory keyed by segment id, on top of InsertionOrderCache with a maxSize.
 */
package com.alravo.core.segment

import com.alravo.core.logger.Logger
import com.alravo.core.logger.P2PLogger
import com.alravo.core.utils.InsertionOrderCache

class SegmentMemoryCache internal constructor(
    maxSize: Int,
    private val manager: SegmentCache
) : InsertionOrderCache<String, SegmentBase>(maxSize) {

    /**
     * On eviction, subtracts the segment's byte length from the owning cache's shared memory
     * counter and notifies the observer, if one is set, so the recorded usage matches the
     * contents.
     */
    override fun entryEvicted(key: String, oldValue: SegmentBase) {
        if (P2PLogger.isDebugEnabled()) {
            Logger.d("memoryCache removed segId $key")
        }
        manager.memorySize.addAndGet(-oldValue.bufLength)
        manager.observer?.onMemorySegmentRemoved(
            oldValue.sn, oldValue.segId,
            oldValue.level,
        )
    }
}
