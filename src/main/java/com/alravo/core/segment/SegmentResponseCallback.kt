/*
 * Turns the OkHttp result of a segment download into LoaderCallback calls. Headers are reported
 * first through onHeader. The body is then either handed over as a stream, with its chunks flowing
 * through the progress listener into the shared builder, or read whole and delivered with the
 * elapsed time. Failures report the segment id to onFailure, except when the call was cancelled.
 */
package com.alravo.core.segment

import com.alravo.core.p2p.LoaderCallback
import java.io.IOException
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class SegmentResponseCallback(
    private val callback: LoaderCallback,
    private val segment: SegmentBase,
    private val streamResponse: Boolean,
    private val streamRef: Ref.ObjectRef<SegmentBuilder?>,
    private val sn: Long,
    private val level: Int,
    private val segId: String,
    private val progressListener: BufferingProgressListener,
    private val startTime: Long
) : Callback {
    override fun onFailure(call: Call, exception: IOException) {
        // A cancelled call reports nothing.
        if (call.isCanceled()) {
            return
        }
        exception.printStackTrace()
        callback.onFailure(segment.segId, 0, false)
    }

    override fun onResponse(call: Call, response: Response) {
        // This default applies only when the response has no content-type header; segments that
        // are neither DASH nor HLS fall back to an empty string.
        val defaultContentType = when (segment) {
            is DashSegment -> DashSegment.defaultContentType
            is HlsSegment -> HlsSegment.defaultContentType
            else -> ""
        }
        try {
            // An error status carries an error page, not the segment.
            if (!response.isSuccessful) throw IOException("response code ${response.code}")
            val contentType = response.header("content-type", defaultContentType) ?: ""
            val contentRange = response.header("Content-Range")
            var totalLength: Long = 0
            if (contentRange != null) {
                // With "bytes 0-99/1000", the part after '/' gives a total length of 1000;
                // otherwise, or for an unknown total ("*"), it stays 0.
                val rangeArr = contentRange.split("/")
                if (rangeArr.size == 2) {
                    totalLength = rangeArr[1].toLongOrNull() ?: 0
                }
            }
            val body = response.body ?: throw Exception("response body is null")
            val contentLength = body.contentLength()
            callback.onHeader(contentType, contentLength, totalLength)
            // Streaming needs a known positive length because the builder is sized with it. A
            // length of -1 (unknown) falls back to reading the whole body.
            if (streamResponse && contentLength > 0) {
                streamRef.element = SegmentBuilder(sn, level, segId, contentLength.toInt())
                val streamIn = body.byteStream()
                val stream = ChunkingInputStream(streamIn, contentType, progressListener)
                (callback as SegmentLoaderCallback).onResponseStream(stream, contentType, contentLength, streamRef.element)
            } else {
                val data = body.bytes()
                body.close()
                // A call cancelled while its body was being read delivers nothing.
                if (!call.isCanceled()) {
                    callback.onResponse(
                        data,
                        contentType,
                        System.currentTimeMillis() - startTime
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            response.close()
            // Error statuses, parse errors and null bodies are reported with the HTTP status code.
            callback.onFailure(segment.segId, response.code, false)
        }
    }
}
