/*
 * Tracks, per level, the state of each segment number in concurrent maps. Numbers passed in as
 * initial data start as COMPLETE. levelMap creates a level on demand, matches tests one entry,
 * putSegment records one and can prune old numbers, and completedSnapshot lists the complete
 * numbers per level.
 */
package com.alravo.core.hls

import com.alravo.core.segment.SegmentState
import java.util.concurrent.ConcurrentHashMap

class SegmentStateMap(
    val pruneOld: Boolean,
    initial: Map<Int, Array<Long>>?,
) {
  val levels = ConcurrentHashMap<Int, ConcurrentHashMap<Long, SegmentStateEntry>>()

  init {
    initial?.forEach { (level, sns) ->
      if (level >= 0) {
        val levelMap =
            sns
                .associateWithTo(ConcurrentHashMap()) {
                  SegmentStateEntry(null, SegmentState.COMPLETE, null)
                }
        levels[level] = levelMap
      }
    }
  }

  fun levelMap(level: Int): ConcurrentHashMap<Long, SegmentStateEntry> =
      levels.getOrPut(level) { ConcurrentHashMap() }

  fun matches(sn: Long, level: Int, segId: String?, state: SegmentState): Boolean {
    // The lookup goes through levelMap, so it creates an empty level if none exists.
    val entry = levelMap(level)[sn] ?: return false
    // An id mismatch only fails when both ids are known. Entries from initial data have a null id
    // and match any segId.
    if (segId != null && entry.segId != null && entry.segId != segId) return false
    if (state == SegmentState.ANY) return true
    return entry.state == state
  }

  fun putSegment(sn: Long, level: Int, segId: String?, state: SegmentState, size: Int?) {
    val levelMap = levelMap(level)
    levelMap[sn] = SegmentStateEntry(segId, state, size)
    if (pruneOld) {
      // Recording sn 50 drops sn 30 from every level. Any level then holding more than 60 entries
      // is emptied completely.
      val oldSn = sn - 20
      if (oldSn > 0) {
        for ((_, map) in levels) {
          map.remove(oldSn)
          if (map.size > 60) {
            map.clear()
          }
        }
      }
    }
  }

  fun completedSnapshot(): MutableMap<Int, Array<Long>> =
      levels
          .mapValuesTo(mutableMapOf()) { (_, map) ->
            map
                .filterValues { it.state == SegmentState.COMPLETE }
                .keys
                .toTypedArray()
          }

  companion object {
    fun hasSegment(map: SegmentStateMap, sn: Long, level: Int): Boolean {
      return map.matches(sn, level, null, SegmentState.ANY)
    }
  }
}
