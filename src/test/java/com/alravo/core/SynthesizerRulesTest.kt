/*
 * Tests how a Synthesizer assembles one segment from two peers, one sending chunks from the start
 * and one from the end, and how HTTP fills what they leave out. Every test builds its synthesizer
 * through the same helper: primary peer f, secondary peer r, then a piece announcement sized to
 * the bytes, all before any chunk is dispatched. Outcomes arrive on the synthesizer's own worker,
 * so the tests wait on the Result latch instead of reading the fields at once. Each test ends with
 * destroy, and the first also checks that the worker then stops.
 */
package com.alravo.core

import com.alravo.core.hls.HlsPeer
import com.alravo.core.p2p.BandwidthMonitor
import com.alravo.core.p2p.P2pConfig
import com.alravo.core.p2p.PieceMsg
import com.alravo.core.p2p.PieceUtils
import com.alravo.core.p2p.StreamListener
import com.alravo.core.p2p.Synthesizer
import com.alravo.core.p2p.SynthesizerExtra
import com.alravo.core.p2p.SynthesizerListener
import com.alravo.core.p2p.SynthesizerLoaderCallback
import com.alravo.core.p2p.TransferStats
import com.alravo.core.segment.SegmentBase
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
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
    /**
     * 150 000 bytes in 3 attachments: chunks of 64 000, 64 000 and 22 000.
     */
    private val msg = PieceMsg(5, "seg5", 0, data.size, 3, false, null)

    /**
     * Keeps what the outcome carried; output, error and abort each open the latch.
     */
    private class Result : SynthesizerListener {
        val done = CountDownLatch(1)
        var output: SegmentBase? = null
        var stats: TransferStats? = null
        var error = false
        override fun onSynthesizerError(pieceMsg: PieceMsg, segment: SegmentBase?) { error = true; done.countDown() }
        override fun onSynthesizerOutput(segment: SegmentBase, info: TransferStats) { output = segment; stats = info; done.countDown() }
        override fun onSynthesizerAbort(pieceMsg: PieceMsg) { done.countDown() }
    }

    /** A peer following the segment: what it is handed when it starts following. */
    private class Follower : StreamListener {
        val initial = CompletableFuture<List<ByteBuffer>>()
        override fun getPeerId() = "follower"
        override fun onAbort(reason: String, segId: String?) {}
        override fun onData(data: ByteBuffer, finished: Boolean) {}
        override fun onInitialBufferArray(bufArr: List<ByteBuffer>) { initial.complete(bufArr) }
    }

    private fun joined(buffers: List<ByteBuffer>) =
        buffers.fold(ByteArray(0)) { all, b -> all + ByteArray(b.remaining()).also { b.duplicate().get(it) } }

    private fun peer(id: String) = HlsPeer("me", id, false, config, null, true, "ch", null, null)

    /** With [extra], the segment's origin takes ranged requests for what the peers leave out. */
    private fun synthesizer(result: Result, bytes: ByteArray = data, extra: SynthesizerExtra? = null): Triple<Synthesizer, HlsPeer, HlsPeer> {
        val syn = Synthesizer(BandwidthMonitor(), config, 5, 0, "seg5", extra != null, result, extra)
        val forward = peer("f")
        val reverse = peer("r")
        // Both peer slots must accept the segment size, or the test stops here.
        assertTrue(syn.setPrimaryPeer(forward, bytes.size))
        assertTrue(syn.setSecondaryPeer(reverse, bytes.size))
        // msg is sized for data, so the copy resizes the announcement for other byte arrays, such
        // as the 192 000 bytes of the fallback test.
        syn.onPiece(forward, msg.copy(dataSize = bytes.size))
        return Triple(syn, forward, reverse)
    }

    @Test
    fun forwardAndReversePeersMeetInTheMiddle() {
        val result = Result()
        val (syn, forward, reverse) = synthesizer(result)
        val chunks = PieceUtils.splitIntoChunks(data)
        // The forward peer sends chunk 1, the reverse peer chunks 3 and 2 (numbered from the end).
        syn.dispatchPieceData(forward, chunks[0], 1, msg)
        // A follower joins after chunk 1, so the synthesizer has to hand it what it already holds
        // and then keep feeding it.
        syn.addStreamListener(false, Follower())
        syn.dispatchPieceData(reverse, chunks[2], 3, msg.copy(reverse = true))
        syn.dispatchPieceData(reverse, chunks[1], 2, msg.copy(reverse = true))
        // Chunk 2 from the reverse peer meets chunk 1 from the forward peer, so all 150 000 bytes
        // are present and output fires.
        assertTrue(result.done.await(5, TimeUnit.SECONDS))
        assertArrayEquals(data, result.output!!.buffer)
        assertEquals("seg5", result.output!!.segId)
        // All bytes came from peers and none over HTTP.
        assertEquals(data.size, result.stats!!.p2pBytes)
        assertEquals(0, result.stats!!.httpBytes)
        // Listeners that start after the meeting get each chunk once, in their own order.
        val forwardLate = Follower().also { syn.addStreamListener(false, it) }
        val reverseLate = Follower().also { syn.addStreamListener(true, it) }
        assertArrayEquals(data, joined(forwardLate.initial.get(5, TimeUnit.SECONDS)))
        // A reverse follower gets the chunks last first, each chunk still in its own byte order.
        assertArrayEquals(joined(chunks.reversed()), joined(reverseLate.initial.get(5, TimeUnit.SECONDS)))
        syn.destroy("done")
        assertTrue("a destroyed synthesizer lets its worker go", syn.executor.awaitTermination(5, TimeUnit.SECONDS))
    }

    @Test
    fun anHttpAnswerWithinTheRequestsMillisecondFillsTheRest() {
        val result = Result()
        // Only the first 64 000 bytes come from the forward peer; the other 86 000 come in the
        // HTTP response below.
        val (syn, forward, _) = synthesizer(result)
        syn.dispatchPieceData(forward, PieceUtils.splitIntoChunks(data)[0], 1, msg)
        val rest = data.copyOfRange(64_000, data.size)
        // Starting just after the clock ticks leaves the whole millisecond for the answer.
        val tick = System.currentTimeMillis()
        while (System.currentTimeMillis() == tick) Thread.onSpinWait()
        // Offset 64 000 and the open range bytes=64000- say which part the response fills; the
        // start time is read right after a tick, so the request and its answer fall within the
        // same millisecond.
        SynthesizerLoaderCallback(syn, SegmentBase(5, "seg5", 0, "http://origin/seg5.ts"), 64_000, "bytes=64000-", Ref.IntRef(), rest.size, System.currentTimeMillis())
            .onResponse(rest, "video/mp2t", rest.size.toLong())
        assertTrue(result.done.await(5, TimeUnit.SECONDS))
        assertArrayEquals(data, result.output!!.buffer)
        // httpBytes counts exactly the 86 000 bytes the response carried.
        assertEquals(rest.size, result.stats!!.httpBytes)
        syn.destroy("done")
    }

    @Test
    fun httpFallbackAsksOnlyForTheGapBetweenThePeers() {
        // Three whole chunks: the forward peer holds the first, the reverse peer the last.
        val whole = ByteArray(192_000) { (it % 239).toByte() }
        val ranges = mutableListOf<String>()
        val origin = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Answers 206 with the slice of whole named by the Range header, and records every range
        // requested.
        origin.createContext("/") { exchange ->
            val range = exchange.requestHeaders.getFirst("Range")
            ranges += range
            val (from, to) = range.removePrefix("bytes=").split("-").map { it.toInt() }
            exchange.sendResponseHeaders(206, (to - from + 1).toLong())
            exchange.responseBody.use { it.write(whole, from, to - from + 1) }
        }
        origin.start()
        val result = Result()
        val segment = SegmentBase(5, "seg5", 0, "http://127.0.0.1:${origin.address.port}/seg5.ts")
        val (syn, forward, reverse) = synthesizer(result, whole, SynthesizerExtra(segment, 2000))
        val chunks = PieceUtils.splitIntoChunks(whole)
        syn.dispatchPieceData(forward, chunks[0], 1, msg)
        // Chunk 3 is the last 64 000 bytes, so only the middle chunk is missing.
        syn.dispatchPieceData(reverse, chunks[2], 3, msg.copy(reverse = true))
        // The timeout handler runs on the synthesizer's own executor, the thread that does its
        // other work.
        syn.executor.execute { syn.handleLoadTimeout(false, false) }
        assertTrue(result.done.await(5, TimeUnit.SECONDS))
        // Exactly one request, for the gap alone: 192 000 bytes in chunks of 64 000 leave bytes
        // 64000 to 127999 inclusive.
        assertEquals(listOf("bytes=64000-127999"), ranges)
        assertArrayEquals(whole, result.output!!.buffer)
        syn.destroy("done")
        origin.stop(0)
    }

    @Test
    fun aShortChunkBeforeTheLastFailsTheSegment() {
        val result = Result()
        val (syn, forward, _) = synthesizer(result)
        // Chunk 1 of 3 must be full size; 1000 bytes instead of 64 000 makes the synthesizer
        // report an error instead of waiting for more.
        syn.dispatchPieceData(forward, ByteBuffer.wrap(ByteArray(1000)), 1, msg)
        assertTrue(result.done.await(5, TimeUnit.SECONDS))
        assertTrue(result.error)
        syn.destroy("done")
    }
}
