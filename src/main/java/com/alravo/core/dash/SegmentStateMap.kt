package com.alravo.core.dash

import com.alravo.core.segment.SegmentState
import java.util.concurrent.ConcurrentHashMap

/**
 * Tracks per-segment download state. Segments passed in [set] start as
 * complete. A [bounded] map is trimmed to a small size by its writers.
 */
class SegmentStateMap(val bounded: Boolean, set: Set<String>?) {
    val states: ConcurrentHashMap<String, SegmentState> = ConcurrentHashMap()

    /**
     * Passing null or an empty set leaves the map empty.
     */
    init {
        set?.forEach { segId ->
            states[segId] = SegmentState.COMPLETE
        }
    }

    /**
     * ANY asks only whether the segment has an entry at all; every other state must match exactly.
     */
    fun matches(segId: String, state: SegmentState): Boolean {
        return when (state) {
            SegmentState.ANY -> states.containsKey(segId)
            else -> states[segId] == state
        }
    }
}
