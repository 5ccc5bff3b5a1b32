/*
 * Represents a DASH segment whose id comes from the config's DASH id generator, applied to the URL
 * and byte range. Its sequence number is always -1.
 */
package com.alravo.core.segment

import com.alravo.core.p2p.P2pConfig

class DashSegment(
    level: Int,
    urlString: String,
    range: String?,
    config: P2pConfig
) : SegmentBase(
    -1L, config.dashSegmentIdGenerator
        .onSegmentId(urlString, range), level, urlString
) {

    val range: String? = range

    /**
     * The no-argument constructor uses level 0, an empty URL and range, and a freshly built
     * default config.
     */
    constructor() : this(0, "", "", P2pConfig.Builder().build())

    override fun getContentType(): String {
        return super.getContentType()
    }

    override fun setContentType(contentType: String) {
        super.setContentType(contentType)
    }

    override fun toString(): String {
        return "DashSegment{, SN=$sn, segId='$segId'}"
    }

    companion object {
        @JvmStatic
        var defaultContentType: String = "video/mp4"
    }
}
