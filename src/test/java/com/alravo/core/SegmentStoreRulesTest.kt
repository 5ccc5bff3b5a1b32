/*
 * Exercises the segment storage path: the disk LRU cache on its own, the two-tier SegmentCache
 * that puts memory in front of it, the splitting into chunks of a segment streamed from the
 * origin, and how the origin loader handles an error status. The helpers build segments whose
 * bytes depend on sn, so a segment read back from disk can be compared byte for byte with a fresh
 * one. Each test owns its temp directory, cache or local HttpServer, and closes or stops it at the
 * end.
 */
package com.alravo.core

import com.alravo.core.p2p.LoaderCallback
import com.alravo.core.p2p.StreamListener
import com.alravo.core.segment.BufferingProgressListener
import com.alravo.core.segment.ChunkingInputStream
import com.alravo.core.segment.HttpSegmentLoader
import com.alravo.core.segment.SegmentBase
import com.alravo.core.segment.SegmentBuilder
import com.alravo.core.segment.SegmentCache
import com.alravo.core.segment.SegmentManager
import com.alravo.core.utils.libcore.io.DiskLruCache
import com.alravo.core.utils.libcore.io.DiskLruCacheListener
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SegmentStoreRulesTest {
    private fun tempDir(): File = Files.createTempDirectory("p2p-test").toFile().apply { deleteOnExit() }

    /**
     * Byte i is sn + i truncated to a byte, so two segments with the same sn and size are equal,
     * and segments with different sns differ.
     */
    private fun segment(sn: Long, size: Int) =
        SegmentBase(sn, "seg$sn", 0, "http://origin/$sn.ts").apply { buffer = ByteArray(size) { (sn + it).toByte() } }

    private fun write(cache: DiskLruCache, key: String, size: Int) {
        // The entry only counts toward the cache size once its stream is closed and the editor is
        // committed.
        val editor = cache.edit(key)!!
        editor.newOutputStream().use { it.write(ByteArray(size)) }
        editor.commit()
    }

    @Test
    fun diskCacheEvictsTheLeastRecentlyUsedEntry() {
        val dir = tempDir()
        // Version 1 with a 100-byte limit: three 40-byte entries make 120, so one must go.
        val cache = DiskLruCache.open(dir, 1, 100)
        val removed = mutableListOf<String>()
        cache.listener = object : DiskLruCacheListener {
            override fun onEntryRemoved(key: String) { removed += key }
        }
        write(cache, "a", 40)
        write(cache, "b", 40)
        // Reading and closing the stream counts as a use, which moves a ahead of b in recency.
        cache.get("a")!!.inputStreams[0].close() // a is now more recent than b
        write(cache, "c", 40)
        // After c the total is 120, over 100; b is least recently used, so only b is removed and
        // reported, leaving 40 + 40 = 80.
        assertEquals(listOf("b"), removed)
        assertNull(cache.get("b"))
        assertNotNull(cache.get("a"))
        assertEquals(80L, cache.size())
        cache.close()

        // The same version finds its entries again; another version starts empty.
        val reopened = DiskLruCache.open(dir, 1, 100)
        assertNotNull(reopened.get("c"))
        reopened.close()
        // Opening with version 2 drops version 1's entries, and their files on disk go with them.
        val otherVersion = DiskLruCache.open(dir, 2, 100)
        assertNull(otherVersion.get("c"))
        assertFalse(File(dir, "c").exists())
        otherVersion.close()
    }

    @Test
    fun memoryTierKeepsItsCountAndDiskTierStillServesEvictedSegments() {
        // A limit of two segments in memory, with no disk size and no directory, so an eviction
        // reaches only the observer.
        val memoryOnly = SegmentCache(2, 0, null)
        val memoryRemoved = mutableListOf<Long>()
        memoryOnly.observer = observer(memoryRemoved, mutableListOf())
        memoryOnly.put("seg1", segment(1, 10))
        memoryOnly.put("seg2", segment(2, 10))
        memoryOnly.put("seg3", segment(3, 10))
        // A segment with no buffer is not stored, so it neither counts toward the limit nor evicts
        // anything.
        memoryOnly.put("empty", SegmentBase(4, "empty", 0, "u"))
        // seg3 takes the count past 2 and seg1, the oldest, goes; memorySize is then the 10 + 10
        // bytes of seg2 and seg3.
        assertEquals(listOf(1L), memoryRemoved)
        assertFalse("seg1" in memoryOnly)
        assertFalse("empty" in memoryOnly)
        assertTrue("seg3" in memoryOnly)
        assertEquals(20, memoryOnly.memorySize.get())

        val diskRemoved = mutableListOf<Long>()
        // One segment in memory and 3000 bytes on disk: putting seg2 pushes seg1 out of memory,
        // yet getSegment still finds it, marked as from disk.
        val twoTier = SegmentCache(1, 3000, tempDir())
        twoTier.observer = observer(mutableListOf(), diskRemoved)
        twoTier.put("seg1", segment(1, 1000))
        twoTier.put("seg2", segment(2, 1000))
        val fromDisk = twoTier.getSegment("seg1")!!
        assertTrue(fromDisk.fromDisk)
        assertArrayEquals(segment(1, 1000).buffer, fromDisk.buffer)
        // A third segment passes the disk limit: the least recently used one is reported gone.
        twoTier.put("seg3", segment(3, 1000))
        // Reading seg1 just before made it more recent than seg2, so seg2 is the disk entry
        // reported gone.
        assertEquals(listOf(2L), diskRemoved)
        assertFalse("seg2" in twoTier)
    }

    /**
     * Records, per tier, the sequence numbers the cache reports removed; additions are ignored.
     */
    private fun observer(memory: MutableList<Long>, disk: MutableList<Long>) = object : SegmentManager.Observer {
        override fun onSegmentAdded(segId: String, segment: SegmentBase) {}
        override fun onMemorySegmentRemoved(SN: Long, segId: String, level: Int) { memory += SN }
        override fun onDiskSegmentRemoved(SN: Long, segId: String, level: Int) { disk += SN }
    }

    @Test
    fun streamedSegmentIsChunkedForPeersAndDeliveredWhole() {
        // 150 000 bytes make chunks of 64 000, 64 000 and 22 000, which is why the builder reports
        // 3 attachments.
        val body = ByteArray(150_000) { (it % 251).toByte() }
        var delivered: ByteArray? = null
        val callback = object : LoaderCallback {
            override fun onHeader(contentType: String, contentLength: Long, fileSize: Long) {}
            override fun onResponse(data: ByteArray, contentType: String, elapsedMs: Long) { delivered = data }
            override fun onFailure(segId: String, code: Int, reuse: Boolean) {}
        }
        val builderRef = Ref.ObjectRef<SegmentBuilder?>().apply { element = SegmentBuilder(7, 0, "seg7", body.size) }
        val builder = builderRef.element!!
        assertEquals(3, builder.pieceMsg.attachments)
        val stream = ChunkingInputStream(
            ByteArrayInputStream(body), "video/mp2t",
            BufferingProgressListener(builderRef, callback, System.currentTimeMillis(), segment(7, 0)),
        )
        val buf = ByteArray(70_000)
        // After this read, 64 000 bytes form a full chunk for peers, and the other 6000 wait until
        // the chunk fills or the stream ends.
        assertEquals(70_000, stream.read(buf, 0, buf.size)) // one full chunk is out, 6000 bytes wait

        val received = mutableListOf<ByteBuffer>()
        var finished = false
        // A listener added mid-stream first gets the chunks already complete through
        // onInitialBufferArray, here only the first, and later ones through onData.
        builder.addStreamListener(false, object : StreamListener {
            override fun getPeerId() = "peer"
            override fun onAbort(reason: String, segId: String?) {}
            override fun onData(data: ByteBuffer, last: Boolean) { received += data; if (last) finished = true }
            override fun onInitialBufferArray(bufArr: List<ByteBuffer>) { received += bufArr }
        })
        assertEquals(1, received.size)
        // Reading to the end completes the second chunk and sends the 22 000-byte tail as the last
        // one.
        while (stream.read(buf, 0, buf.size) != -1) { /* the player reads on */ }
        stream.close()

        assertEquals(listOf(64_000, 64_000, 22_000), received.map { it.remaining() })
        // duplicate() leaves each received buffer's position as it was while the bytes are joined.
        val joined = ByteBuffer.allocate(body.size).apply { received.forEach { put(it.duplicate()) } }.array()
        assertArrayEquals(body, joined)
        // The player-side callback gets the whole body in one array once the stream is read out.
        assertArrayEquals(body, delivered)
        assertTrue(builder.isFinished && finished)
    }

    @Test
    fun anErrorPageFromTheOriginIsAFailureNotSegmentData() {
        val origin = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every path answers with status 404 and an HTML body.
        origin.createContext("/") { exchange ->
            val page = "<html>not found</html>".toByteArray()
            exchange.sendResponseHeaders(404, page.size.toLong())
            exchange.responseBody.use { it.write(page) }
        }
        origin.start()
        val outcome = CompletableFuture<Int>()
        val callback = object : LoaderCallback {
            override fun onHeader(contentType: String, contentLength: Long, fileSize: Long) {}
            override fun onResponse(data: ByteArray, contentType: String, elapsedMs: Long) { outcome.complete(200) }
            override fun onFailure(segId: String, code: Int, reuse: Boolean) { outcome.complete(code) }
        }
        val segment = SegmentBase(9, "seg9", 0, "http://127.0.0.1:${origin.address.port}/9.ts")
        // The load runs asynchronously, and the future waits at most 5 s for either callback.
        HttpSegmentLoader.loadSegment(segment, null, callback, null, false, null)
        // The status reaches onFailure as its code; reaching onResponse would have completed the
        // future with 200 instead.
        assertEquals(404, outcome.get(5, TimeUnit.SECONDS))
        origin.stop(0)
    }
}
