/*
 * Collects the chunks of a streamed segment body into the SegmentBuilder held in a shared
 * reference, then joins them into one array when the last chunk arrives and hands that array to
 * the loader callback. The reference is shared with SegmentResponseCallback, which fills it before
 * streaming starts. onError clears the reference, so any later update delivers nothing.
 */
package com.alravo.core.segment

import com.alravo.core.logger.Logger
import com.alravo.core.p2p.LoaderCallback
import java.nio.ByteBuffer
import kotlin.jvm.internal.Ref

class BufferingProgressListener(
    private val bufferRef: Ref.ObjectRef<SegmentBuilder?>,
    private val callback: LoaderCallback,
    private val startTime: Long,
    private val segment: SegmentBase
) : ProgressListener {
    override fun onError(reason: String) {
        Logger.e(reason)
        callback.onFailure(segment.segId, 0, false)
        bufferRef.element = null
    }

    override fun update(buffer: ByteBuffer, done: Boolean, contentType: String) {
        val builder = bufferRef.element
        builder?.let {
            synchronized(it) {
                // Empty chunks are skipped, so an empty final chunk does not mark the builder
                // finished, but it still triggers the delivery below.
                if (buffer.hasRemaining()) {
                    if (done) {
                        it.isFinished = true
                    }
                    it.append(buffer)
                }
            }
        }

        if (done) {
            // concatenate all received chunks into one array
            bufferRef.element?.let { builder ->
                val bufList = builder.buffers
                // The first pass sums the remaining bytes so the array is sized exactly, and the
                // second pass copies them. For example, chunks of 100 and 50 bytes give a 150-byte
                // array.
                var total = 0
                bufList.forEach {
                    total += it.remaining()
                }
                val allBuf = ByteBuffer.allocate(total)
                bufList.forEach {
                    allBuf.put(it)
                }
                val segData = allBuf.array()
                callback.onResponse(segData, contentType, System.currentTimeMillis() - startTime)
            }
        }
    }
}
