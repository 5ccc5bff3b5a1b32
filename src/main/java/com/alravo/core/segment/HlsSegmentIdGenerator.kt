package com.alravo.core.segment

/**
 * Gives the id under which peers share an HLS segment.
 */
interface HlsSegmentIdGenerator {
    /**
     * Every peer must derive the same id for a segment, or it is never shared.
     */
    fun onSegmentId(streamId: String, sn: Long, segmentUrl: String, range: String?): String
}
