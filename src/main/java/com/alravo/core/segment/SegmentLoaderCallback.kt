package com.alravo.core.segment

import com.alravo.core.p2p.LoaderCallback
import java.io.InputStream

/**
 * A loader callback that can also take the body as a stream, with the builder that collects the
 * streamed bytes for peers.
 */
interface SegmentLoaderCallback : LoaderCallback {
    /**
     * builder may be null. The stream is passed either way.
     */
    fun onResponseStream(stream: InputStream, contentType: String, contentLength: Long, builder: SegmentBuilder?)
}
