package com.alravo.core.segment

import com.alravo.core.p2p.Destroyer
import com.alravo.core.p2p.PieceMsg
import com.alravo.core.p2p.PieceMsgExt
import com.alravo.core.p2p.StreamListener
import com.alravo.core.p2p.StreamListenerAdder
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Collects the chunks of a segment while it streams in over HTTP, so peers asking for it before
 * it is complete get the chunks read so far and then each new one.
 */
class SegmentBuilder(
    val sn: Long,
    val level: Int,
    val segId: String,
    val size: Int,
) : StreamListenerAdder, Destroyer {
    @Volatile
    var isFinished = false
    private val chunks = CopyOnWriteArrayList<ByteBuffer>()
    private val listeners = CopyOnWriteArrayList<StreamListener>()

    /** Peers the segment has been streamed to. */
    val sentPieces = CopyOnWriteArrayList<String>()

    /** The PIECE header announcing this segment: chunks of 64000 bytes, sent in forward order. */
    val pieceMsg = PieceMsg(sn, segId, level, size, (size + 64000 - 1) / 64000, false, PieceMsgExt("native_Http", 0, null))

    /** Copies of the chunks read so far, each readable from its start. */
    val buffers: List<ByteBuffer>
        get() = chunks.map { it.duplicate() }

    /**
     * Each listener gets its own duplicate, so its reads do not move the stored buffer's position.
     * isFinished is read once, so every listener gets the same last flag. After a final chunk, the
     * listeners are dropped.
     */
    fun append(buffer: ByteBuffer) {
        chunks.add(buffer)
        val last = isFinished
        for (listener in listeners) {
            listener.onData(buffer.duplicate(), last)
        }
        if (last) listeners.clear()
    }

    /**
     * The peer is recorded even when the segment is already finished. A finished builder hands
     * over all its chunks at once and keeps no listener.
     */
    override fun addStreamListener(reverse: Boolean, handler: StreamListener) {
        sentPieces.add(handler.getPeerId())
        val initial = buffers
        if (!isFinished) {
            listeners.add(handler)
        }
        handler.onInitialBufferArray(initial)
    }

    /**
     * Only the first listener with this peer id is aborted and removed.
     */
    override fun removeStreamListener(peerId: String) {
        listeners.firstOrNull { it.getPeerId() == peerId }?.let {
            it.onAbort("aborted by cancel", segId)
            listeners.remove(it)
        }
    }

    override fun destroy(reason: String?) {
        for (listener in listeners) {
            listener.onAbort(reason ?: "builder removed", segId)
        }
        listeners.clear()
    }

    /**
     * Streams served from this builder are never counted as active peers.
     */
    override fun activePeers(): Int = 0
}
