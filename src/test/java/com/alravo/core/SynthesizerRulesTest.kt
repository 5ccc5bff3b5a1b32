package com.alravo.core

import com.alravo.core.hls.HlsPeer
import com.alravo.core.p2p.Coordinator
import com.alravo.core.p2p.P2pConfig
import com.alravo.core.p2p.PieceMsg
import com.alravo.core.p2p.PieceUtils
import com.alravo.core.p2p.Synthesizer
import com.alravo.core.p2p.SynthesizerListener
import com.alravo.core.p2p.TransferStats
import com.alravo.core.segment.SegmentBase
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SynthesizerRulesTest {
    private val config = P2pConfig.Builder().build()
    private val data = ByteArray(150_000) { (it % 241).toByte() }
    private val msg = PieceMsg(5, "seg5", 0, data.size, 3, false, null)

    private class Result : SynthesizerListener {
        val done = CountDownLatch(1)
        var output: SegmentBase? = null
        var stats: TransferStats? = null
        var error = false
        override fun onSynthesizerError(pieceMsg: PieceMsg, segment: SegmentBase?) { error = true; done.countDown() }
        override fun onSynthesizerOutput(segment: SegmentBase, info: TransferStats) { output = segment; stats = info; done.countDown() }
        override fun onSynthesizerAbort(pieceMsg: PieceMsg) { done.countDown() }
    }

    private fun peer(id: String) = HlsPeer("me", id, false, config, null, true, "ch", null, null)

    private fun synthesizer(result: Result): Triple<Synthesizer, HlsPeer, HlsPeer> {
        val syn = Synthesizer(Coordinator(), config, 5, 0, "seg5", false, result, null)
        val forward = peer("f")
        val reverse = peer("r")
        assertTrue(syn.setPrimaryPeer(forward, data.size))
        assertTrue(syn.setSecondaryPeer(reverse, data.size))
        syn.onPiece(forward, msg)
        return Triple(syn, forward, reverse)
    }

    @Test
    fun forwardAndReversePeersMeetInTheMiddle() {
        val result = Result()
        val (syn, forward, reverse) = synthesizer(result)
        val chunks = PieceUtils.splitIntoChunks(data)
        // The forward peer sends chunk 1, the reverse peer chunks 3 and 2 (numbered from the end).
        syn.dispatchPieceData(forward, chunks[0], 1, msg)
        syn.dispatchPieceData(reverse, chunks[2], 3, msg.copy(reverse = true))
        syn.dispatchPieceData(reverse, chunks[1], 2, msg.copy(reverse = true))
        assertTrue(result.done.await(5, TimeUnit.SECONDS))
        assertArrayEquals(data, result.output!!.buffer)
        assertEquals("seg5", result.output!!.segId)
        assertEquals(data.size, result.stats!!.p2pBytes)
        assertEquals(0, result.stats!!.httpBytes)
        syn.destroy("done")
    }

    @Test
    fun aShortChunkBeforeTheLastFailsTheSegment() {
        val result = Result()
        val (syn, forward, _) = synthesizer(result)
        syn.dispatchPieceData(forward, ByteBuffer.wrap(ByteArray(1000)), 1, msg)
        assertTrue(result.done.await(5, TimeUnit.SECONDS))
        assertTrue(result.error)
        syn.destroy("done")
    }
}
