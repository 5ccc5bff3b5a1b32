package com.alravo.core.segment

class StrictHlsSegmentIdGenerator : HlsSegmentIdGenerator {
    override fun onSegmentId(
        streamId: String,
        sn: Long,
        segmentUrl: String,
        range: String?
    ): String {
        var id: String = segmentUrl
        if (id.contains("?")) {
            // Drops the query string, so URLs that differ only in their parameters share one id.
            id = id.substring(0, id.indexOf('?', 0))
        }
        if (id.startsWith("http")) {
            // Strips the scheme, so http and https URLs for the same path give the same id.
            id =
                id.replaceFirst("(http|https):\\/\\/".toRegex(), "")
        }
        // A byte range is appended after '|', so ranged parts of one file get distinct ids.
        return if (range != null) {
            "$id|$range"
        } else {
            id
        }
    }

}
