/*
 * Keeps per-segment usage counts in a concurrent map, where release lowers a count and removes the
 * entry instead of storing zero.
 */
package com.alravo.core.dash

import java.util.concurrent.ConcurrentHashMap

/**
 * Reference counts per segment.
 */
class SegmentRefCounter {
    // segId -> usage count
    val counts = ConcurrentHashMap<String, Int>()

    fun release(segId: String) {
        if (counts.containsKey(segId)) {
            val currentCount = counts[segId] ?: return
            // A count of 2 becomes 1, while a count of 1 removes the key.
            if (currentCount == 1) {
                counts.remove(segId)
            } else {
                counts[segId] = currentCount - 1
            }
        }
    }

}
