/*
 * Defines the Observer told when segments are added, or removed from memory or disk.
 */
package com.alravo.core.segment

interface SegmentManager {
    interface Observer{
        fun onSegmentAdded(segId:String, segment: SegmentBase)
        fun onMemorySegmentRemoved(SN: Long, segId: String, level: Int)
        fun onDiskSegmentRemoved(SN: Long, segId: String, level: Int)
    }
}
