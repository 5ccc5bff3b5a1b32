package com.alravo.core.dash

import com.alravo.core.download.SegmentWaitRegistry
import com.alravo.core.logger.Logger
import com.alravo.core.logger.P2PLogger
import com.alravo.core.segment.SegmentBase
import com.alravo.core.segment.SegmentBuilder
import com.alravo.core.segment.SegmentLoaderCallback
import com.alravo.core.segment.SegmentState
import java.io.InputStream

/**
 * Status callback for an HTTP download the [DashScheduler] issues for a
 * segment: hands the result to the cache, to waiting readers and to peers.
 */
class DashLoaderCallback(
    private val segment: SegmentBase,
    private val loader: DashScheduler,
    private val segId: String,
) : SegmentLoaderCallback {

    override fun onHeader(contentType: String, contentLength: Long, fileSize: Long) {
        // Header information is not used for DASH segments.
    }

    override fun onFailure(segId: String, code: Int, reuse: Boolean) {
        Logger.warn("failed to request ts from ${segment.segId}")
        // The partial entry is dropped so peers are not served a segment whose download failed.
        loader.storage.removeSegment(segId)
        segment.statusCode = code
        // Waiting readers are still woken and get the failure through statusCode.
        SegmentWaitRegistry.deliver(segId, segment)
    }

    override fun onResponse(response: ByteArray, contentType: String, timeMs: Long) {
        if (P2PLogger.isDebugEnabled() && timeMs > 0) {
            // The timeMs > 0 check avoids dividing by zero; the speed is bytes per millisecond,
            // for example 200000 bytes in 400 ms gives 500.
            Logger.debug("HTTP loaded ${segId} time ${timeMs} speed ${response.size / timeMs}")
        }
        segment.contentType = contentType
        segment.buffer = response
        if (!loader.segmentCache.contains(segment.segId)) {
            // The contains check runs outside the lock, so two responses can both reach add; only
            // the add itself is serialized.
            synchronized(loader.lock) {
                loader.segmentCache.put(segId, segment)
            }
        }
        // Once the loader is ready, readers are not woken here.
        if (!loader.ready) {
            SegmentWaitRegistry.deliver(segId, segment)
        }
        loader.pendingSynthesizers[segId]?.let {
            // A pending synthesizer is dropped only when no stream or piece listener remains.
            if (it.streamListeners.size + it.pieceListeners.size == 0) {
                loader.pendingSynthesizers.remove(segId)
            }
        }
        loader.addHttpDownloaded(response.size)
    }

    /**
     * Hands [stream] to waiting readers, registers [builder] if given and
     * announces the segment to peers as partially available.
     */
    override fun onResponseStream(
        stream: InputStream,
        contentType: String,
        contentLength: Long,
        builder: SegmentBuilder?,
    ) {
        segment.stream = stream
        segment.contentType = contentType
        segment.contentLength = contentLength
        SegmentWaitRegistry.deliver(segId, segment)

        if (builder != null) {
            loader.storage.addBuilder(segId, builder)
        }
        // contentLength is narrowed to Int, so lengths above Int.MAX_VALUE wrap.
        loader.notifyAllPeers(segId, contentLength.toInt(), SegmentState.PARTIAL_FORWARD)
    }
}
