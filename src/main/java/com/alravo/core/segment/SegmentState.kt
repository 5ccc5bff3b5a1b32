package com.alravo.core.segment

/**
 * How much of a segment a peer holds: all of it, a part from the start, a part from the end, or
 * (for queries) any of these.
 */
enum class SegmentState {
    COMPLETE,
    PARTIAL_FORWARD,
    PARTIAL_REVERSE,
    /**
     * Used in queries to match any of the three states above.
     */
    ANY,
}
