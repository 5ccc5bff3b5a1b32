package com.alravo.core.hls

import java.util.concurrent.ConcurrentHashMap

/**
 * For each level, how many connected peers announce each sn.
 */
class SegmentCountMap {
    private val levels = ConcurrentHashMap<Int, MutableMap<Long, Int>>()

    /**
     * A level seen for the first time gets an empty map, so callers never get null.
     */
    fun forLevel(level: Int): MutableMap<Long, Int> = levels.getOrPut(level) { ConcurrentHashMap() }

    /** One peer fewer holds sn; the entry goes when none is left. */
    fun decrement(sn: Long, level: Int) {
        val counts = forLevel(level)
        // An sn with no entry stays absent instead of going negative.
        val current = counts[sn] ?: return
        if (current <= 1) counts.remove(sn) else counts[sn] = current - 1
    }
}
