package com.alravo.core.segment

/**
 * An HLS media segment; its id comes from the configured HLS id generator.
 */
class HlsSegment(
    sn: Long,
    segId: String,
    level: Int,
    urlString: String,
) : SegmentBase(sn, segId, level, urlString) {

    override fun toString(): String {
        return "HlsSegment{, SN=$sn, segId='$segId'}"
    }

    companion object {
        const val DEFAULT_CONTENT_TYPE = "video/mp2t"

        /**
         * One setting applies to every HLS segment; DEFAULT_CONTENT_TYPE keeps the first value.
         */
        @JvmStatic
        var defaultContentType: String = DEFAULT_CONTENT_TYPE
    }
}
