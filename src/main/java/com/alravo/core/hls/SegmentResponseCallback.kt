/*
 * Handles the result of loading one segment over HTTP for an HlsScheduler owner. A full payload
 * may be stored in the segment cache and counted as HTTP traffic. A stream response is attached to
 * the segment and announced to peers as partial. Every path except a full payload while the owner
 * is ready delivers the segment to waiters on segId, including failures, which carry the status
 * code.
 */
package com.alravo.core.hls

import android.text.TextUtils
import com.alravo.core.download.SegmentWaitRegistry
import com.alravo.core.logger.Logger
import com.alravo.core.logger.P2PLogger
import com.alravo.core.p2p.Synthesizer
import com.alravo.core.segment.SegmentBase
import com.alravo.core.segment.SegmentBuilder
import com.alravo.core.segment.SegmentKeys
import com.alravo.core.segment.SegmentLoaderCallback
import com.alravo.core.segment.SegmentState
import java.io.InputStream

internal class SegmentResponseCallback(
    private val segment: SegmentBase,
    private val owner: HlsScheduler,
    private val sn: Long,
    private val level: Int,
    private val segId: String,
) : SegmentLoaderCallback {
  override fun onResponse(httpPayload: ByteArray, contentType: String, loadTime: Long) {
    segment.contentType = contentType
    // The loadTime > 0 check also keeps the speed division from dividing by zero.
    if (P2PLogger.isDebugEnabled() && loadTime > 0) {
      Logger.debug(
          "HTTP loaded $segId time $loadTime speed ${httpPayload.size / loadTime}")
    }

    // A payload is cached when contentType is empty or it has at least 1000 bytes. A 500-byte
    // reply with a type set is only logged.
    val toCache =
        TextUtils.isEmpty(contentType) || (httpPayload.size < 0 || httpPayload.size >= 1000)

    if (toCache) {
      segment.buffer = httpPayload
      owner.snToSegId[segment.sn] = segId
      // Only the put runs under owner.lock; the contains check before it does not.
      if (!owner.segmentCache.contains(segment.segId)) {
        synchronized(owner.lock) { owner.segmentCache.put(segId, segment) }
      }
    }

    if (!owner.ready) {
      SegmentWaitRegistry.deliver(segId, segment)
    }

    val key = SegmentKeys.formatKey(sn, level)
    val remote = owner.synthesizers.getDestroyer(key)
    // A Synthesizer with no stream or piece listeners left is dropped.
    if (remote is Synthesizer &&
        remote.streamListeners.size + remote.pieceListeners.size == 0) {
      owner.synthesizers.destroyByKey(key)
    }

    if (toCache) {
      owner.addHttpDownloaded(httpPayload.size)
    } else {
      Logger.warn("loaded segment $segId contentType is $contentType size ${httpPayload.size}")
    }
  }

  override fun onResponseStream(
      stream: InputStream,
      contentType: String,
      contentLength: Long,
      builder: SegmentBuilder?,
  ) {
    segment.stream = stream
    segment.contentType = contentType
    segment.contentLength = contentLength

    // Waiters are woken once the stream, content type and length are set on the segment.
    SegmentWaitRegistry.deliver(segId, segment)

    if (builder != null) {
      owner.segmentBuilders.addDestroyer(SegmentKeys.formatKey(sn, level), builder)
    }
    owner.notifyAllPeers(
        segment.sn,
        segId,
        segment.level,
        contentLength.toInt(),
        SegmentState.PARTIAL_FORWARD,
    )
  }

  override fun onHeader(contentType: String, contentLength: Long, fileSize: Long) {
    // no op
  }

  override fun onFailure(segId: String, code: Int, retry: Boolean) {
    Logger.error(
        "failed to request ts from ${segment.segId}, code $code")
    // Any builder for this segment is destroyed before waiters are woken with the failure code.
    owner.segmentBuilders.destroyByKey(SegmentKeys.formatKey(sn, level))
    segment.statusCode = code
    SegmentWaitRegistry.deliver(segId, segment)
  }
}
