/*
 * Runs whole engines under Robolectric against a local origin and a local tracker to check that a
 * segment one engine fetched reaches a second engine through peers, for HLS and DASH alike. The
 * origin counts requests per file name, which is how the tests show that a segment left it only
 * once. Work posted to the main looper runs only while pumpUntil idles it, so every wait goes
 * through pumpUntil, and player requests run on their own thread. Statistics listeners fill
 * per-engine maps that the waits poll; tearDown stops every engine created, then the tracker, the
 * origin and the player thread. The last two tests cover an unreachable tracker and a signaling
 * poll stopped before its first reply.
 */
package com.alravo.sdk

import android.app.Application
import android.content.pm.Signature
import android.os.Looper
import com.alravo.core.p2p.P2pConfig
import com.alravo.core.p2p.P2pStatisticsListener
import com.alravo.core.p2p.PlayerInteractor
import com.alravo.core.signaling.HttpPolling
import com.alravo.core.signaling.PollingOpenCallback
import com.alravo.standin.TrackerStandIn
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A plain Application: CyviLixApp's start would init its own engine and run a config refresh whose
// failure stops AlraVo.getInstance(), which is the engine this test created last.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TwoEnginesShareSegmentsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val player = OkHttpClient()
    private val playerThread = Executors.newSingleThreadExecutor()
    private val tracker = TrackerStandIn().start()
    /**
     * Request count per file name, shared by both origin contexts.
     */
    private val originHits = ConcurrentHashMap<String, AtomicInteger>()
    private val origin = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val engines = mutableListOf<AlraVo>()

    /**
     * Bytes derived from the segment number, so a segment from a peer can be compared with what
     * the origin sends.
     */
    private fun segmentBytes(n: Int) = ByteArray(150_000) { ((it * 31 + n * 7) % 251).toByte() }

    @Before
    fun setUp() {
        // The live channel: a sliding playlist of five 2 s segments of 150 000 bytes.
        origin.createContext("/dash/") { exchange ->
            val name = exchange.requestURI.path.substringAfterLast('/')
            originHits.getOrPut(name) { AtomicInteger() }.incrementAndGet()
            // A static manifest of three segments whose bodies are segmentBytes(100 + n), so a
            // DASH segment differs from the HLS segment of the same number.
            val body = if (name == "show.mpd") {
                ("<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT6S\">" +
                    "<Period><AdaptationSet mimeType=\"video/mp4\"><Representation id=\"v\" bandwidth=\"600000\">" +
                    "<SegmentList duration=\"2\">" + (1..3).joinToString("") { "<SegmentURL media=\"seg-$it.m4s\"/>" } +
                    "</SegmentList></Representation></AdaptationSet></Period></MPD>").toByteArray()
            } else {
                segmentBytes(100 + name.removePrefix("seg-").removeSuffix(".m4s").toInt())
            }
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        origin.createContext("/live/") { exchange ->
            val name = exchange.requestURI.path.substringAfterLast('/')
            originHits.getOrPut(name) { AtomicInteger() }.incrementAndGet()
            val body = if (name == "ch1.m3u8") {
                ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:1\n" +
                    (1..5).joinToString("") { "#EXTINF:2.0,\nseg$it.ts\n" }).toByteArray()
            } else {
                segmentBytes(name.removePrefix("seg").removeSuffix(".ts").toInt())
            }
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        origin.start()
        // The tracker request carries the app's signing certificate digest.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
            arrayOf(Signature(byteArrayOf(1, 2, 3, 4)))
    }

    @After
    fun tearDown() {
        // Every engine the test created is stopped, including those a failed assertion left
        // running.
        engines.forEach { it.stopP2p() }
        tracker.close()
        origin.stop(0)
        playerThread.shutdownNow()
    }

    /**
     * Written from listener callbacks and polled from the test thread, hence concurrent maps keyed
     * by engine.
     */
    private val connected = ConcurrentHashMap<AlraVo, Boolean>()
    private val p2pKb = ConcurrentHashMap<AlraVo, AtomicInteger>()
    private val peerCount = ConcurrentHashMap<AlraVo, AtomicInteger>()
    private val uploadRate = ConcurrentHashMap<AlraVo, AtomicInteger>()

    private fun engine(announce: String): AlraVo {
        val config = P2pConfig.Builder()
            .announce(announce)
            .signalConfig(tracker.signalUrl, null)
            .playerInteractor(object : PlayerInteractor() {
                override fun onBufferedDuration() = 30_000L
            })
            .build()
        // The engine is recorded for tearDown, and its counters exist before any listener callback
        // can fire.
        return AlraVo.init(app, "token", config).also { engine ->
            engines += engine
            val kb = AtomicInteger().also { p2pKb[engine] = it }
            peerCount[engine] = AtomicInteger()
            val rate = AtomicInteger().also { uploadRate[engine] = it }
            engine.addP2pStatisticsListener(object : P2pStatisticsListener {
                override fun onHttpDownloaded(value: Int) {}
                override fun onP2pDownloaded(value: Int, speed: Int) { kb.addAndGet(value) }
                override fun onP2pUploaded(value: Int, speed: Int) { rate.set(speed) }
                // The second engine's wait compares this count with zero.
                override fun onPeers(peers: List<String>) { peerCount[engine]!!.set(peers.size) }
                override fun onServerConnected(isServerConnected: Boolean) { connected[engine] = isServerConnected }
            })
        }
    }

    /** Runs the main looper alongside real time, as a device would. */
    private fun pumpUntil(timeoutMs: Long, done: () -> Boolean): Boolean {
        // Each round sleeps 20 ms of real time and then advances the paused main looper by the
        // same 20 ms, so timers and posted work run roughly in step with the clock; false means
        // the deadline passed first.
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        return true
    }

    private fun play(url: String): ByteArray {
        // The request runs on the player thread so that the test thread can keep pumping the main
        // looper meanwhile; blocking here would hold back the work posted there.
        val future = playerThread.submit<ByteArray> {
            player.newCall(Request.Builder().url(url).build()).execute().use { it.body.bytes() }
        }
        assertTrue("player request $url", pumpUntil(30_000) { future.isDone })
        return future.get()
    }

    /**
     * The first engine plays three segments over HTTP; the second then asks for segment 2, which
     * must come from the first engine, byte for byte, without touching the origin again.
     */
    private fun shareThroughPeers(sourceUrl: String, channel: String, segment: (String, Int) -> String, bytes: (Int) -> ByteArray, name: String) {
        val first = engine(tracker.announceUrl)
        val firstUrl = first.parseStreamUrl(sourceUrl, channel)!!
        // parseStreamUrl hands back a local proxy URL, not the source URL.
        assertNotEquals(sourceUrl, firstUrl)
        assertTrue(firstUrl.startsWith("http://127.0.0.1:"))
        play(firstUrl)
        // The first engine fetches segments 1 to 3 from the origin itself.
        for (n in 1..3) assertArrayEquals(bytes(n), play(segment(firstUrl, n)))
        assertTrue("first engine connects", pumpUntil(15_000) { connected[first] == true })

        val second = engine(tracker.announceUrl)
        val secondUrl = second.parseStreamUrl(sourceUrl, channel)!!
        play(secondUrl)
        // The second engine plays the playlist and then must see at least one peer before it asks
        // for a segment.
        assertTrue("second engine connects to the first", pumpUntil(30_000) { peerCount[second]!!.get() > 0 })

        assertArrayEquals(bytes(2), play(segment(secondUrl, 2)))
        // The count stays at 1 because the second engine is answered from the first engine.
        assertEquals("segment 2 left the origin only once", 1, originHits[name]!!.get())
        assertTrue("p2p traffic reported", pumpUntil(5_000) { p2pKb[second]!!.get() > 0 })
        // The first engine must report the upload with a nonzero speed.
        assertTrue("upload reported with its rate", pumpUntil(5_000) { uploadRate[first]!!.get() > 0 })
    }

    @Test
    fun secondEngineGetsAnHlsSegmentFromTheFirst() {
        shareThroughPeers(
            "http://127.0.0.1:${origin.address.port}/live/ch1.m3u8", "ch1",
            { url, n -> url.substringBefore("ch1.m3u8") + "seg$n.ts" }, ::segmentBytes, "seg2.ts",
        )
    }

    @Test
    fun secondEngineGetsADashSegmentFromTheFirst() {
        shareThroughPeers(
            "http://127.0.0.1:${origin.address.port}/dash/show.mpd", "show1",
            { url, n -> url.substringBefore("show.mpd") + "seg-$n.m4s" }, { segmentBytes(100 + it) }, "seg-2.m4s",
        )
    }

    @Test
    fun withTheTrackerDownSegmentsStillComeByHttp() {
        val sourceUrl = "http://127.0.0.1:${origin.address.port}/live/ch1.m3u8"
        // The socket binds a free port and is closed at once, so nothing listens there and the
        // tracker connection fails.
        val closedPort = java.net.ServerSocket(0).use { it.localPort }
        val engine = engine("http://127.0.0.1:$closedPort")
        val url = engine.parseStreamUrl(sourceUrl, "ch1")!!
        assertTrue(String(play(url)).contains("seg1.ts"))
        assertArrayEquals(segmentBytes(1), play(url.substringBefore("ch1.m3u8") + "seg1.ts"))
        // seg1 still reaches the player over HTTP, fetched from the origin exactly once.
        assertEquals(1, originHits["seg1.ts"]!!.get())
        assertTrue(connected[engine] != true)
        // The scheduler is taken before stopP2p so its executor can still be checked afterward.
        val scheduler = engine.stream!!.tracker!!.scheduler
        engine.stopP2p()
        assertTrue("a stopped stream's scheduler lets its worker go", scheduler.executor.awaitTermination(5, TimeUnit.SECONDS))
    }

    @Test
    fun signalingPollingStoppedBeforeItsHelloRepliesNeverStarts() {
        val reply = CountDownLatch(1)
        // The signal endpoint holds its reply until the latch opens or 5 s pass, so stop runs
        // before any answer.
        origin.createContext("/signal") { exchange ->
            reply.await(5, TimeUnit.SECONDS)
            val body = "{\"ver\":50}".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        val polling = HttpPolling("ws://127.0.0.1:${origin.address.port}/signal?id=me")
        val polled = CountDownLatch(1)
        // The hello request is sent with a callback that counts polled down once polling starts.
        polling.client.newCall(polling.buildRequest(true, true, "")).enqueue(PollingOpenCallback(polling) { polled.countDown() })
        // Polling is stopped while the hello is still waiting on the server.
        polling.stop()
        reply.countDown()
        // After the reply is released, 2 s pass without polling starting, and running stays false.
        assertFalse(polled.await(2, TimeUnit.SECONDS))
        assertFalse(polling.running)
    }
}
