/*
 * Holds one segment's recorded id, state and size, where the id and the size may be null. Equality
 * compares all three fields, and hashCode combines the same three with a multiplier of 31.
 */
package com.alravo.core.hls

import com.alravo.core.segment.SegmentState

class SegmentStateEntry(
    val segId: String?,
    val state: SegmentState,
    val size: Int?,
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is SegmentStateEntry) return false
    if (this.segId != other.segId) return false
    if (this.state != other.state) return false
    if (this.size != other.size) return false
    return true
  }

  override fun hashCode(): Int {
    var result = segId?.hashCode() ?: 0
    result = 31 * result + state.hashCode()
    result = 31 * result + (size?.hashCode() ?: 0)
    return result
  }

  override fun toString(): String {
    return "StateObj(segId=$segId, state=$state, size=$size)"
  }
}
