/*
 * Handles the HTTP range response that fills the remaining pieces of a Synthesizer's segment.
 * onHeader checks the sizes first. A server that ignored the range and sent the whole segment sets
 * the shared nextIndex to -1, and any other size mismatch reports an error. onResponse then
 * updates the bandwidth estimate, splits the body into chunks and, on the executor, stores each
 * chunk in an empty bufferArray slot starting after nextIndex. Every callback does nothing once
 * the synthesizer is destroyed.
 */
package com.alravo.core.p2p

import com.alravo.core.logger.Logger
import com.alravo.core.segment.SegmentBase
import java.nio.ByteBuffer
import kotlin.jvm.internal.Ref

class SynthesizerLoaderCallback(
    private val synthesizer: Synthesizer,
    private val segment: SegmentBase,
    private val rangeStart: Long,
    private val rangeHeader: String,
    private val nextIndex: Ref.IntRef,
    private val expectedSize: Int,
    private val requestStartTime: Long
) : LoaderCallback {

    override fun onResponse(httpPayload: ByteArray, contentType: String, elapsedMs: Long) {
        if (synthesizer.destroyed) {
            return
        }
        synthesizer.apply {
            val downloadTime = (System.currentTimeMillis() - requestStartTime).toInt()
            // Bytes per millisecond; a response within the same millisecond counts as 1 ms.
            val speed = httpPayload.size / downloadTime.coerceAtLeast(1)
            // Example: 600000 bytes in 300 ms gives 2000 bytes/ms; with a previous estimate of
            // 1000 the new one is 0.4*1000 + 0.6*2000 = 1600.
            bandwidthMonitor.speed = (bandwidthMonitor.speed * 0.4 + speed * 0.6).toInt()
            val slices: List<ByteBuffer> = PieceUtils.splitIntoChunks(httpPayload)
            val idx = Ref.IntRef()
            // A local counter, so nextIndex itself is not advanced. With nextIndex 4 the first
            // chunk goes to slot 5 and is passed to receivePieceData as 6; after a whole-segment
            // response (-1) it starts at slot 0.
            idx.element = nextIndex.element + 1
            executor.execute {
                for (slice in slices) {
                    if (synthesizer.destroyed) break
                    // Stops the whole batch once chunks outnumber the remaining slots.
                    if (idx.element > bufferArray.size - 1) {
                        Logger.error("fromIndex > bufArr size")
                        return@execute
                    }
                    // Slots already filled are skipped, but the index still advances, so later
                    // chunks keep their positions.
                    if (bufferArray[idx.element] == null) {
                        synthesizer.receivePieceData(false, idx.element + 1, slice, false)
                    } else {
                        Logger.warn("loadRemainBufferByHttp already has ${idx.element}")
                    }
                    idx.element++
                }
            }
            httpCall = null
        }
    }

    override fun onHeader(contentType: String, contentLength: Long, fileSize: Long) {
        if (synthesizer.destroyed) return
        val specifiedSize = synthesizer.currentMsg.dataSize
        if ((contentLength.toInt() == specifiedSize) && (fileSize == 0L || fileSize.toInt() == specifiedSize)) {
            Logger.warn("syn range request $rangeStart resp whole ts, range $rangeHeader")
            nextIndex.element = -1
            return
        }
        var sizeMismatch = false
        if (fileSize > 0L && fileSize.toInt() != specifiedSize) {
            sizeMismatch = true
            Logger.error("onBodyStart fileSize $fileSize != ${synthesizer.currentMsg.dataSize}")
        }
        // The body length must equal the size computed by the caller; a wrong file size and a
        // wrong length both end in a single notifyError.
        if (contentLength.toInt() != expectedSize) {
            sizeMismatch = true
            Logger.error("onBodyStart size $contentLength != expectedSize $expectedSize")
        }
        if (sizeMismatch) {
            synthesizer.notifyError(synthesizer.currentMsg, segment)
        }
    }

    override fun onFailure(segId: String, code: Int, retryable: Boolean) {
        // Ignored once finished, so a late failure cannot report an error for a completed segment.
        if (synthesizer.destroyed || synthesizer.finished) return
        synthesizer.notifyError(synthesizer.currentMsg, segment)
    }
}
