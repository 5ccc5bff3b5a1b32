package com.alravo.core.segment

/**
 * Gives the id under which peers share a DASH segment.
 */
fun interface DashSegmentIdGenerator {
    /**
     * Peers share a segment only when they derive the same id, so the result must depend on these
     * inputs alone.
     */
    fun onSegmentId(urlString: String, range: String?): String
}
