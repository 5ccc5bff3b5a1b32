/*
 * Helpers for peer-to-peer piece transfer: splitting a payload into readable ByteBuffers, choosing
 * forward and reverse source peers, and a shared Handler bound to the main looper.
 */
package com.alravo.core.p2p

import android.os.Handler
import android.os.Looper
import java.nio.ByteBuffer

internal object PieceUtils {

    /**
     * Copies data into 64,000-byte buffers plus one shorter tail, so 150,000 bytes gives 64,000,
     * 64,000 and 22,000, and an empty array gives an empty list.
     */
    fun splitIntoChunks(data: ByteArray): ArrayList<ByteBuffer> {
        val chunkSize = 64 * 1000
        val length = data.size
        val count = length / chunkSize
        val remain = length % chunkSize
        var destPos = 0
        return arrayListOf<ByteBuffer>().apply {
            for (i in 0 until count) {
                val dst = ByteBuffer.allocate(chunkSize)
                dst.put(data, destPos, chunkSize)
                // flip resets the position to 0 so readers see the whole chunk.
                dst.flip()
                add(dst)
                destPos += chunkSize
            }
            if (remain > 0) {
                val dst = ByteBuffer.allocate(remain)
                dst.put(data, destPos, remain)
                dst.flip()
                add(dst)
            }
        }
    }

    /**
     * Puts the single target on either side with about even odds.
     */
    fun createRandomPair(target: DataChannelPeer) = if (Math.random() > 0.5) TargetPeers(
        null,
        target
    ) else TargetPeers(target, null)

    fun pairPeers(
        completeGroup: List<DataChannelPeer>,
        forwardGroup: ArrayList<DataChannelPeer>,
        reverseGroup: ArrayList<DataChannelPeer>
    ) = if (completeGroup.size == 1) {
        if (forwardGroup.isNotEmpty() && reverseGroup.isNotEmpty()) {
            // pair by weight
            if (forwardGroup[0].weight > reverseGroup[0].weight) TargetPeers(
                forwardGroup[0],
                completeGroup[0]
            ) else TargetPeers(
                completeGroup[0],
                reverseGroup[0]
            )
        } else if (forwardGroup.isNotEmpty()) {
            TargetPeers(forwardGroup[0], completeGroup[0])
        } else if (reverseGroup.isNotEmpty()) {
            TargetPeers(completeGroup[0], reverseGroup[0])
        } else {
            // pair by random
            createRandomPair(completeGroup[0])
        }
    } else {
        // Otherwise each side gets the head of its group, or null.
        TargetPeers(forwardGroup.firstOrNull(), reverseGroup.firstOrNull())
    }

    val mainHandler = Handler(Looper.getMainLooper())
}
