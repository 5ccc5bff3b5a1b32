/*
 * Joins a peer-to-peer swarm for one channel and keeps a set of data-channel peers sized to the
 * limits that the tracker sets. sendChannelRequest announces the node over HTTP, and
 * handleChannelMsg checks the reply on the main thread. That reply sets nodeId, the connection
 * limits and the periodic stats reporter, and it opens signaling. Candidate peers from the
 * tracker, from sendPeersRequest and from peers' shared lists collect in pendingPeers, and
 * connectPendingPeers turns them into DataChannelPeer instances through createDataChannel. The
 * DataChannelListener callbacks then update the scheduler and the blocklist and refill the set.
 * nodeId must be assigned by a successful announce before any channel is created, because
 * createDataChannel and the signal URL both depend on it.
 */
package com.alravo.core.tracking

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.cdnbye.libdc.LibDC
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.alravo.core.dash.DashPeer
import com.alravo.core.dash.DashScheduler
import com.alravo.core.geoip.GeoInfo
import com.alravo.core.hls.HlsPeer
import com.alravo.core.hls.HlsScheduler
import com.alravo.core.logger.Logger
import com.alravo.core.logger.P2PLogger
import com.alravo.core.logger.WsLogFormatStrategy
import com.alravo.core.p2p.BtScheduler
import com.alravo.core.p2p.DataChannelListener
import com.alravo.core.p2p.DataChannelPeer
import com.alravo.core.p2p.IceServerSpec
import com.alravo.core.p2p.P2pConfig
import com.alravo.core.p2p.P2pStatisticsListener
import com.alravo.core.p2p.PeerChannelPool
import com.alravo.core.p2p.RegionInfo
import com.alravo.core.p2p.PieceUtils
import com.alravo.core.signaling.DualSignaling
import com.alravo.core.signaling.Signaling
import com.alravo.core.signaling.WsSignaling
import com.alravo.core.utils.EngineException
import com.alravo.core.utils.ExceptionEmitterHolder
import com.alravo.core.utils.ExecutorHolder
import com.alravo.core.utils.FunctionTimerTask
import com.alravo.core.utils.GsonHelper
import com.alravo.core.utils.HttpClientHolders
import com.alravo.core.utils.JsonFields
import com.alravo.core.utils.LimitedConcurrentHashMap
import com.alravo.core.utils.LimitedLinkedHashSet
import com.alravo.core.utils.LogLevel
import com.alravo.core.utils.WsManager
import com.alravo.core.utils.decodeString
import com.alravo.core.utils.getCacheFile
import com.alravo.sdk.AlraVo
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Collections
import java.util.Locale
import java.util.Timer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.roundToInt
import kotlin.random.Random
import kotlin.random.nextInt
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * One instance serves one channel. The DataChannelListener callbacks arrive from the peers it
 * creates, and after stop sets closed, every one of them returns at once.
 */
class TrackerClient(
    val token: String,
    val channel: String,
    val config: P2pConfig,
    var statsListener: P2pStatisticsListener?,
    val natType: String,
    val streamingType: StreamingType,
    val abrEnabled: Boolean,
    val isLive: Boolean) : DataChannelListener {

    /**
     * State held here is shared by every TrackerClient in the process. appContext must be set
     * before construction, because init dereferences it with !!.
     */
    companion object {
        var appContext: Context? = null
        var cachedPosition = -1L
        /**
         * Sequence number subtracted from scheduler.playingSn when reportStats estimates a VOD HLS
         * position. For example, playingSn 110 with positionBase 100 gives 10 segments played.
         */
        var positionBase = 0L
        /**
         * Multiplied by the played segment count to estimate the position in milliseconds, which
         * buildStatsBody divides by 1000. For example, 6000 × 10 = 60000 and is reported as 60.
         */
        var avgBitrate = 0L
        var lastTimestamp = 0L
        /**
         * Current ABR level. It is sent as a string in every peers request, but a stats report
         * includes it only when it differs from lastLevel.
         */
        var level = 0
        /**
         * Filled from the country and asn fields of the announce reply. addFilteredPeers reads it
         * to rank candidates by closeness.
         */
        var geoInfo: GeoInfo? = null
        var trackerEnabled: Boolean = true
        /**
         * True for any detected network other than wifi or ethernet, so cellular and non_network
         * both count as metered.
         */
        var metered = false
        /**
         * While true, each peer that completes its metadata exchange is sent a CHOKE event right
         * away.
         */
        var limitedMode = false
        /**
         * Posts to the main looper. Tracker replies, listener notifications and player position
         * queries all run through it.
         */
        val mainHandler = Handler(Looper.getMainLooper())
        // The VOD prefetch window is set by the loopback proxy from the playlist it serves. Range
        // requests, HAVE messages and playlist sharing keep their fixed settings.
        var prefetchStartSn = -1L
        var prefetchEndSn = -1L
        val httpRangeEnabled = false
        val notifyDisabled = false
        val playlistSharingDisabled = false
    }

    var statsFailureCount = 0
    /**
     * Guard that allows only one delayed peers request to be scheduled. The timer task clears it
     * after sendPeersRequest has enqueued its call.
     */
    var morePeersScheduled = false
    /**
     * Delay in seconds for the next peers request. 0 means none has been scheduled yet, and each
     * later call raises it by 10%.
     */
    var morePeersDelay = 0.0
    /**
     * Remote log sink that is created only when the tracker turns on debug with a log_url. stop
     * pauses it and disconnects it.
     */
    var logSink: WsLogFormatStrategy? = null
    @Volatile
    var closed = false
    var lastLevel: Int = 0
    @Volatile
    var serverConnected = false
    /**
     * This node's id, taken from the announce reply. While it is null, connectPendingPeers does
     * nothing.
     */
    var nodeId: String? = null
    @Volatile
    var statsPending = false
    @Volatile
    var peersReportSent = false
    /**
     * Started after a successful announce. It is restarted whenever a report is sent out of cycle,
     * so the next periodic report counts from that moment.
     */
    var reportTimer: StatusReporter? = null
    /**
     * Lower bound on peers. At or below it, checkSignalHealth may reconnect signaling, and
     * refillPeers asks the tracker for more.
     */
    var minConns = 0
    var signaling: Signaling? = null

    /**
     * Channel announces post to this URL. Peers and stats requests append
     * /{channel}/node/{nodeId}/peers or /stats to it.
     */
    val announceUrl: String = config.announce + "/channel"
    /**
     * Hard cap on data channels for inbound requests in handleSignal. A positive fuse_rate resets
     * it to fuse_rate + 7.
     */
    var maxConns: Int = config.maxPeerConns
    /**
     * For example, maxPeerConns 20 gives 15. A positive fuse_rate replaces it with the fuse rate
     * itself.
     */
    var targetConns: Int = maxConns - 5 // number of connections we want for upload
    /**
     * Candidate peers waiting to be connected. Tracker replies, shared lists from peers and
     * gatherSharedPeers fill it, and connectPendingPeers drains it.
     */
    val pendingPeers: ConcurrentLinkedQueue<Peer> = ConcurrentLinkedQueue()
    val startTimeSec: Long = System.currentTimeMillis() / 1000
    /**
     * Keyed by remote peer id. It holds both connecting and connected channels, so its size is
     * what the connection limits are compared against.
     */
    val dataChannels = ConcurrentHashMap<String, DataChannelPeer>()
    /**
     * Maps a peer id to the reason it was blocked. handleSignal sends that reason back as the
     * reject message. It is built with a capacity argument of 50.
     */
    val blockedPeers = LimitedConcurrentHashMap<String, String>(50)
    /**
     * Ids that the signal server reported as not found. They go into the exclusions of every peers
     * request.
     */
    val notFoundPeers: MutableSet<String> = Collections.synchronizedSet(LimitedLinkedHashSet<String>(20))
    /**
     * Failed connection attempts since the last stats report. reportStats zeroes it and adds the
     * count back if the report call fails.
     */
    val failCount = AtomicInteger(0)
    /**
     * Rebuffer count with the same lifecycle as failCount. Its value is only sent when it is above
     * zero.
     */
    val rebufferCount = AtomicInteger(0)
    /**
     * One timer thread runs both the delayed peers requests and the announce retries. Once stop
     * cancels it, schedule throws, and the callers catch that.
     */
    val timer = Timer()
    /**
     * -1 until the announce reply arrives. A value above 0 switches on the signal closing and
     * reopening in checkSignalHealth and blocks the early maxConns report.
     */
    var fuseRate: Int = -1
    /**
     * Passed as backupQuery to buildSignalUrl, so both signal URLs carry the extra &c=1 parameter.
     */
    val allowBackup: Boolean = true
    /**
     * Id of the peer that was last sent a reject through the signal server. A second server reject
     * to the same id in a row is suppressed.
     */
    var lastRejectedId = ""
    /**
     * Maximum number of unconnected channels that may signal through the server at once. It is 12
     * by default, 7 under a fuse rate and 4 when the server reports overload.
     */
    var signalLimit = 12
    /**
     * Last detected network type, which is reported in the announce.
     */
    var netType = "wifi"
    val scheduler: BtScheduler
    val trackerHub: StatsHttpClient
    val httpClient: OkHttpClient
    val channelPool: PeerChannelPool?

    init {
        // VOD streams get a per-channel cache file and live streams get none.
        val cacheFile = if (!isLive) getCacheFile(appContext!!, channel) else null
        // Only HLS and DASH are handled. Any other streaming type throws, so the constructor
        // fails.
        scheduler = when (streamingType) {
            StreamingType.HLS -> HlsScheduler(config, statsListener, isLive, cacheFile)
            StreamingType.DASH -> DashScheduler(config, statsListener, isLive, cacheFile)
            else -> throw RuntimeException("Not yet implemented")
        }
        trackerHub = StatsHttpClient.get(token, appContext!!.packageName, config.allAnnounces)
        httpClient = trackerHub.client
        channelPool = PeerChannelPool(config)

        // Runs once, 50 seconds after construction, on the shared main handler. A stop before then
        // removes it along with all other pending posts.
        val checker = ConnectionChecker(this)
        mainHandler.postDelayed(checker, 50000L)
    }

    /**
     * Handles the reply to sendPeersRequest on the main thread. The pending queue is replaced only
     * when ret is 0 and the list is not empty, so an empty reply leaves the earlier candidates in
     * place.
     */
    fun handleGetPeers(obj: JsonObject) {
        val retCode = JsonFields.getInt(obj, "ret")
        val data = JsonFields.getJsonObject(obj, "data")
        if (retCode == 0) {
            val peers = GsonHelper.fromJsonArray(JsonFields.getJsonArray(data, "peers"), Peer::class.java)
            if (peers.isNotEmpty()) {
                Logger.info("get peers response:")
                Logger.printer.json(JsonFields.toJsonString(peers))
                // clear previous peers and not found peer
                pendingPeers.clear()
                // Drops candidates that have no id, already have a channel, are blocked, or are
                // this node itself.
                val filteredPeers = peers.filter {
                    val remotePeerId = it.id
                    remotePeerId != null && !dataChannels.containsKey(remotePeerId)
                            && !blockedPeers.containsKey(remotePeerId)
                            && remotePeerId != nodeId
                }
                pendingPeers.addAll(filteredPeers)

                connectPendingPeers()
            }
        }
    }

    /**
     * Asks the tracker for more peers, sending every id it already knows as exclusions. exclusions
     * is a skip-list set, so the ids are sorted and any overlap between the three sources appears
     * once.
     */
    fun sendPeersRequest() {
        val body = LinkedHashMap<String, Any>()
        val exclusions = ConcurrentSkipListSet(dataChannels.keys)
        exclusions.addAll(blockedPeers.keys)
        exclusions.addAll(notFoundPeers)
        body["exclusions"] = exclusions
        if (abrEnabled) { // report level to track
            body["level"] = level.toString()
        }

        // get peers from tracker
        val peerCount = scheduler.peerCount
        // num_want is sent only when some peers exist and the count is below target. For example,
        // target 15 with 4 peers asks for 11, while 15 or more peers omits it.
        if (peerCount > 0) {
            val maxNum = targetConns - peerCount
            if (maxNum > 0) {
                body["num_want"] = maxNum
            }
        }
        // With no peers at all, the request is marked urgent and carries no num_want.
        if (peerCount == 0) { // current peer is very poor
            body["urgent"] = true
        }
        // report traffic ratio
        val stats = scheduler.trafficStats
        val total = stats.httpDownloaded
        // ratio is 1000 when nothing came over HTTP. Otherwise it is (p2p down + p2p up) / http ×
        // 100, rounded and raised to at least 1. For example, 300 + 100 over 200 gives 200.
        val ratio = if (total == 0) {
            1000
        } else { // percentage
            var rate = ((stats.p2pDownloaded + stats.p2pUploaded).toDouble() / total * 100).roundToInt()
            if (rate <= 0) {
                rate = 1
            }
            rate
        }
        body["ratio"] = ratio
        val requestBody = JsonFields.toJsonString(body)!!
        val reportUrl = String.format("$announceUrl/%s/node/%s/peers", channel, nodeId)
        Logger.info("peers request body $requestBody")
        val reqBody = RequestBody.create(HttpConstants.JSON_MEDIA_TYPE, requestBody)
        val request: Request = Request.Builder().url(reportUrl).post(reqBody).build()
        // A network failure is ignored, and the request is not retried here.
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}
            override fun onResponse(call: Call, response: Response) {
                val text = response.body?.string() ?: return
                // Parsing and handling are moved to the main thread, so the pending queue and
                // channel creation run there. Malformed JSON is only logged.
                mainHandler.post {
                    try {
                        handleGetPeers(JsonParser.parseString(text).asJsonObject)
                    } catch (e: Exception) {
                        Logger.error(e.stackTraceToString())
                    }
                }
            }
        })
    }

    /**
     * Collects peers that connected peers have shared, skipping ids that peer already reported as
     * connected or unreachable through it. filterNewPeers tags each candidate with the sharing
     * peer as its intermediator. The peers are shuffled and seenIds keeps the first copy of each
     * id, so the relay for a peer offered by several neighbours is chosen at random.
     */
    fun gatherSharedPeers() {
        val totalPeers = ArrayList<Peer>()
        val seenIds = LinkedHashSet<String?>()
        val existingPeers = ArrayList(scheduler.peerMap.peers.values)
        for (myPeer in existingPeers.shuffled()) {
            val sharedPeers: List<Peer> = myPeer.peerPools.toList().filter { !myPeer.connectedPeerIds.contains(it.id) }
            var availablePeer: List<Peer> = filterNewPeers(myPeer, sharedPeers)
            availablePeer = availablePeer.filter {
                val peerId = it.id
                val skip = seenIds.contains(peerId)
                if (!skip) {
                    seenIds.add(peerId)
                }
                !skip
            }
            totalPeers.addAll(availablePeer)
        }
        if (totalPeers.isNotEmpty()) {
            Logger.info("gather shared peers total ${totalPeers.size}")
            // replace is true, so the gathered list takes the place of whatever was pending.
            if (addFilteredPeers(totalPeers, true) == 0) {
                Logger.info("clear currentSharedPeers")
                existingPeers.forEach {
                    it.peerPools.clear()
                }
            }
        }
    }

    /**
     * Live streams always report -1. For VOD, the player is queried on the main thread, and this
     * waits at most 200 ms. A timeout or any error gives -1, which callers treat as unknown.
     */
    fun getCurrentPosition(): Long {
        if (isLive) {
            return -1L
        }
        val future = FutureTask {
            config.playerInteractor.onCurrentPosition()
        }
        mainHandler.post(future)
        return try {
            future.get(200L, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            Logger.warn("playerCurrentPosition" + e.stackTraceToString())
            -1L
        }
    }

    /**
     * Schedules one sendPeersRequest on the timer. Calls that arrive while one is already
     * scheduled are dropped. The first delay is a random 35 to 45 seconds, inclusive, and each
     * later one is 10% longer, truncated to whole seconds for the timer. For example, 40 → 44 →
     * 48.4, which is scheduled as 48 s.
     */
    fun morePeers() {
        if (morePeersScheduled) {
            return
        }
        morePeersScheduled = true
        morePeersDelay = if (morePeersDelay == 0.0) {
            Random.nextInt(35..45).toDouble()  // first request
        } else {
            morePeersDelay * 1.1 // second and future requests
        }
        Logger.info("get more peers, delay %f", morePeersDelay)
        val getPeersTask = {
            sendPeersRequest()
            morePeersScheduled = false
        }
        val task = FunctionTimerTask(getPeersTask)
        try {
            timer.schedule(task, morePeersDelay.toInt() * 1000L)
        } catch (e: Exception) {
            Logger.warn("morePeers" + e.stackTraceToString())
        }
    }

    /**
     * Repeats the whole announce after a random 30 to 60 seconds. handleChannelMsg calls it only
     * for error codes of 5000 or above.
     */
    fun retryAnnounceRequest() {
        val delay = Random.nextInt(30..60)
        Logger.info("retry after ${delay}s")
        try {
            timer.schedule(FunctionTimerTask {
                sendChannelRequest()
            }, delay * 1000L)
        } catch (e: Exception) {
            Logger.error(e.stackTraceToString())
        }
    }

    /**
     * The final background report is sent first, while nodeId and serverConnected are still valid.
     * Timers are cancelled next, so no peers request or announce retry can start during teardown.
     */
    fun stop() {
        reportStats(true)
        timer.cancel()
        timer.purge()
        reportTimer?.stop()

        // mainHandler is shared through the companion, so this clears pending posts from every
        // TrackerClient, not only this one.
        mainHandler.removeCallbacksAndMessages(null)
        closed = true
        logSink?.let {
            it.paused = true
            it.uploader.stopConnect()
            P2PLogger.clearAdapters()
        }

        // The disconnect notice is posted after the handler was cleared, so it still reaches
        // statsListener.
        if (serverConnected) {
            serverConnected = false
            mainHandler.post {
                statsListener?.onServerConnected(false)
            }
        }

        val begin = System.currentTimeMillis()
        // Channels go first, then the pending connection pool, the signaling and finally the
        // scheduler. The times are logged to show how long each teardown step takes.
        for (dc in dataChannels.values) {
            dc.destroy()
        }
        Logger.info("DataChannel close take ${System.currentTimeMillis() - begin}")
        channelPool?.clearConnections()
        signaling?.destroy()
        signaling = null

        val schedulerBegin = System.currentTimeMillis()
        scheduler.destroy()
        val end = System.currentTimeMillis()
        Logger.info("scheduler destroy take ${end - schedulerBegin}ms")
        Logger.info("tracker stop p2p take ${end - begin}ms")
    }

    /**
     * Does nothing until nodeId is set. Stale channels are pruned first, then candidates are taken
     * until the queue is empty or dataChannels reaches targetConns.
     */
    fun connectPendingPeers() {
        if (!pendingPeers.isEmpty() && nodeId != null) {
            removeUnconnectedChannels()
            if (P2PLogger.isDebugEnabled()) {
                Logger.debug("try connect to %d peers", pendingPeers.size)
            }
            // Deferred peers are held aside and only re-queued after the loop, so a deferred peer
            // cannot be polled again and spin the loop.
            val skippedPeers = ArrayList<Peer>()
            while (!pendingPeers.isEmpty() && dataChannels.size < targetConns) {
                val remotePeer = pendingPeers.poll() ?: continue
                // The first two components of Peer are taken as its id and its intermediator.
                val (remotePeerId, intermediator) = remotePeer

                // skip existing peerId
                if (remotePeerId == null || dataChannels.containsKey(remotePeerId)
                    || blockedPeers.containsKey(remotePeerId) || remotePeerId == nodeId) {
                    continue
                }
                // A peer whose intermediator is a current channel signals through that channel.
                // Only peers without one depend on the signal server and its limits.
                if (intermediator == null || !dataChannels.containsKey(intermediator)) {
                    if (signaling?.isClosed() == true) {
                        // skip peers not connectable without intermediator
                        Logger.info("skip peer $remotePeerId without intermediator")
                        skippedPeers.add(remotePeer)
                        continue
                    }
                    // Counts unconnected channels that signal through the server: those with no
                    // session id, or with a signal server name. For example, with signalLimit 12
                    // and 12 such channels, every further peer without a relay is deferred.
                    val signalingCount = dataChannels.values.count {
                        (it.sessionId.isNullOrEmpty() || !it.signalName.isNullOrEmpty()) && !it.connected
                    }
                    if (signalingCount >= signalLimit) {
                        Logger.info("skip peer $remotePeerId by signal server")
                        skippedPeers.add(remotePeer)
                        continue
                    }
                }
                // Low memory stops the whole loop. The skipped peers are still re-queued after the
                // loop ends.
                if (config.playerInteractor.onStateLowMemory()) {
                    Logger.warn("low memory state, ignore new peer")
                    break
                }
                try {
                    createDataChannel(remotePeerId, true, intermediator)
                } catch (e: Exception) {
                    Logger.error(e.stackTraceToString())
                    return
                }
            }
            pendingPeers.addAll(skippedPeers)
        }
    }

    /**
     * A fatal close blocks the peer and passes true through to close the channel. A non-fatal
     * close only removes it. The scheduler forgets the peer only if a channel was actually
     * removed.
     */
    override fun onDataChannelClose(peer: DataChannelPeer, fatal: Boolean) {
        if (closed) return
        Logger.info("datachannel closed ${peer.remotePeerId} fatal $fatal")
        if (fatal) { // blocklist peer when fatal datachannel closed
            blockedPeers.put(peer.remotePeerId, "DC_CLOSE")
        }
        val removed = removeDataChannel(peer.remotePeerId, fatal)
        removed?.let {
            scheduler.removePeer(removed)
        }

        // connect more peers when scheduler.peerCount < minConns
        checkSignalHealth(scheduler.peerCount)
        refillPeers()
    }

    /**
     * A failure counts toward failCount, and may block the peer, only if the channel never
     * connected. The scheduler entry is removed either way.
     */
    override fun onDataChannelFail(peer: DataChannelPeer, fatal: Boolean) {
        Logger.info("datachannel failed ${peer.remotePeerId} fatal $fatal")
        if (closed) return
        scheduler.removePeer(peer)
        if (!peer.connected) {
            if (fatal) { // blocklist peer when fatal datachannel failed
                blockedPeers.put(peer.remotePeerId, "DC_FAILED")
            }
            failCount.incrementAndGet()
        }
        removeDataChannel(peer.remotePeerId, fatal)

        // connect more peers when scheduler.peerCount < minConns
        checkSignalHealth(scheduler.peerCount)
        refillPeers()
    }

    /**
     * Answers a peer's request for peers with a PEERS event. The entries are built by
     * collectReadyPeers and buildPeerArray.
     */
    override fun onDataChannelGetPeers(peer: DataChannelPeer) {
        if (closed) return
        val peerArray = buildPeerArray(collectReadyPeers(), peer, System.currentTimeMillis())
        Logger.info("send ${peerArray.size()} peers to ${peer.remotePeerId}")
        val body = LinkedHashMap<String, Any>()
        body["event"] = "PEERS"
        body["peers"] = peerArray
        peer.sendJson(body)
    }

    /**
     * The metadata exchange completes a peer. The non-initiator sends its peer list here, and the
     * initiator sends its list in onDataChannelOpen, so each side sends exactly once.
     */
    override fun onDataChannelMetaData(peer: DataChannelPeer, fields: JsonObject, sharedPeers: List<Peer>) {
        if (closed) return
        // send peers segment
        if (!peer.initiator) {
            scheduler.onPeerSegments(peer, buildPeerArray(collectReadyPeers(), peer, System.currentTimeMillis()))
        }

        scheduler.addPeer(peer, fields)
        if (limitedMode) {
            val body = LinkedHashMap<String, Any>()
            body["event"] = "CHOKE"
            peer.sendJson(body)
        }

        // While below target, this peer's shared list is queued and connected, and another tracker
        // request is scheduled as well.
        if (dataChannels.size < targetConns) {
            val newAdded = addFilteredPeers(filterNewPeers(peer, sharedPeers), false)
            if (newAdded > 0) {
                connectPendingPeers()
            }
            morePeers()
        }

        checkSignalHealth(scheduler.peerCount)
        // Without a fuse rate, reaching maxConns sends one early stats report per cycle. The
        // tracker can then reply with a fuse rate that limits connections.
        if (scheduler.peerCount >= maxConns &&
            fuseRate <= 0 && !peersReportSent) {  // lets report to tracker to get peers info
            reportTimer?.restart()
            reportStats(false)
            peersReportSent = true
            Logger.warn("peers reach ${scheduler.peerCount}, report")
        }
    }

    override fun onDataChannelOpen(peer: DataChannelPeer) {
        if (closed) return
        // The label is "peer" when a session id exists and no signal server was used, meaning
        // signaling was relayed through another peer.
        val from = if (!peer.sessionId.isNullOrEmpty() && peer.signalName.isNullOrEmpty()) "peer" else "server ${peer.signalName}"
        Logger.info("datachannel open ${peer.remotePeerId} from $from")
        // check superpeer token
        if (peer.superPeer && peer.superToken != token) {
            Logger.error("super peer token ${peer.superToken} not matched!")
            peer.destroy()
            return
        }
        // send segment availability
        if (peer.initiator) {
            scheduler.onPeerSegments(peer, buildPeerArray(collectReadyPeers(), peer, System.currentTimeMillis()))
        }
    }

    /**
     * Handles signaling relayed by a connected peer. A message for another node is forwarded over
     * the channel to that node. If there is no such channel, the send fails or the action is
     * neither signal nor reject, a null signal goes back to the sender. In handleSignal, null data
     * is the form that means peer not found.
     */
    override fun onDataChannelPeerSignal(peer: DataChannelPeer, action: String, toPeerId: String,
                                         fromPeerId: String, data: JsonObject?, sessionId: String?, sessionInitiator: Boolean) {
        if (closed) return
        if (toPeerId != nodeId) { // forward to another peer
            Logger.info("relay signal for $fromPeerId")
            val relayPeer = dataChannels[toPeerId]
            if (relayPeer == null ||
                !(if (action == "signal") relayPeer.sendPeerSignal(toPeerId, fromPeerId, data)
                else action == "reject" && relayPeer.sendPeerReject(toPeerId, fromPeerId, sessionId, sessionInitiator))) {
                peer.sendPeerSignal(fromPeerId, toPeerId, null)
            }
        } else { // received signal
            Logger.info("receive signal from $fromPeerId relay by ${peer.remotePeerId}")
            if (action == "signal") {
                handleSignal(fromPeerId, data, peer.remotePeerId, null)
            } else if (action == "reject") {
                rejectSignal(fromPeerId, sessionId, sessionInitiator)
            }
        }
    }

    /**
     * Sends the local connection's signal batch. If sessionId names a current channel, each signal
     * is relayed through it, and full success clears signalName to show that the server was not
     * used. After any failed relay, the whole batch is sent again through the signal server if it
     * is open. The server name returned by that send is kept so a backup switch can be detected
     * later.
     */
    override fun onDataChannelSignal(peer: DataChannelPeer, data: JsonArray) {
        if (closed) return
        var isAllSent = true
        // relay through the intermediator if possible
        peer.sessionId?.let {
            dataChannels[it]?.let { targetDc ->
                data.forEach { signal ->
                    if (!targetDc.sendPeerSignal(peer.remotePeerId, nodeId!!, signal.asJsonObject)) {
                        isAllSent = false
                    }
                }
                if (isAllSent) {
                    peer.signalName = null
                    return
                }
            }
        }
        peer.sessionId = null
        if (signaling?.isOpen() == true) { // forward batch to signal server
            peer.signalName = signaling?.sendSignalBatch(peer.remotePeerId, data, peer.signalName)
        }
    }

    /**
     * A fatal final timeout of an outgoing attempt blocks the peer and counts as a failure. An
     * earlier timeout under target may switch to the backup signal and restart the timer, and
     * otherwise the channel is removed.
     */
    override fun onDataChannelTimeout(peer: DataChannelPeer, maxTimeout: Boolean, fatal: Boolean) {
        if (closed) return
        val remotePeerId = peer.remotePeerId
        if (fatal && maxTimeout && peer.initiator) {
            blockedPeers.put(remotePeerId, "DC_TIMEOUT")
            failCount.incrementAndGet()
        }

        // try backup signal
        if (dataChannels.size < targetConns && !maxTimeout && peer.initiator
            && tryBackupSignal(peer, remotePeerId, peer.signalName)) {
            peer.resetTime(System.currentTimeMillis())
            // peer.initiator is required by the condition above, so the new timeout here is always
            // 15 seconds.
            PieceUtils.mainHandler.postDelayed(peer.timeoutTask, if (peer.initiator) 15000L else 12000L)
            Logger.warn("$remotePeerId conn timeout, try backup signal")
            return
        }
        removeDataChannel(remotePeerId, false)
        if (peer.initiator) { // connect another peer
            refillPeers()
        }
    }

    /**
     * Shared peers are gathered when fewer candidates wait than there are free slots. For example,
     * target 15 with 10 channels and 3 pending gathers more. The tracker is asked when nothing is
     * pending or peers are below minConns, and then connection starts.
     */
    fun refillPeers() {
        if (pendingPeers.size < targetConns - dataChannels.size) {
            gatherSharedPeers()
        }
        if (pendingPeers.isEmpty() || scheduler.peerCount < minConns) {
            morePeers()
        }
        connectPendingPeers()
    }

    /**
     * Returns the connected peers that are offered to others. Super peers are left out, and so are
     * peers that already report 15 or more peers (web mobile) or 25 or more (others).
     */
    fun collectReadyPeers(): ArrayList<DataChannelPeer> {
        val peers = ArrayList(scheduler.peerMap.peers.values)
        return peers.filter {
            it.peerCount < (if (it.webMobile) 15 else 25) && !it.superPeer
        } as ArrayList<DataChannelPeer>
    }

    /**
     * At most one foreground report is in flight at a time. Each counter is read and zeroed at
     * once, so amounts counted during the call go into the next report.
     */
    fun reportStats(background: Boolean) {
        if (!serverConnected) return
        if (statsPending) {
            Logger.warn("duplicated stats report!")
            return
        }
        peersReportSent = false
        statsPending = true
        // Each report carries the amounts since the last one; a failed report adds them back.
        val p2p: Int = scheduler.downloadedKb.getAndSet(0)
        val upload: Int = scheduler.uploadedKb.getAndSet(0)
        val http: Int = scheduler.httpDownloadedKb.getAndSet(0)
        val fail: Int = failCount.getAndSet(0)
        val requests: Int = scheduler.segmentRequests.getAndSet(0)
        val rebuffers: Int = rebufferCount.getAndSet(0)
        // Background reports skip the player query. For VOD HLS, a missing position is estimated
        // from segments played, as the positionBase and avgBitrate fields describe.
        var position: Long = if (background) -1L else getCurrentPosition()
        if (!isLive && position == -1L && scheduler.streamingType() == StreamingType.HLS) {
            val playTime = scheduler.playingSn - positionBase
            position = avgBitrate * playTime
        }
        val body: String
        try {
            body = buildStatsBody(p2p, upload, http, fail, position, background, requests, rebuffers)
        } catch (e: Exception) {
            Logger.error(e.stackTraceToString())
            return
        }
        Logger.info("report $body")
        val reportUrl = String.format("$announceUrl/%s/node/%s/stats", channel, nodeId)
        val contentBody = RequestBody.create(HttpConstants.JSON_MEDIA_TYPE, body)
        val request = Request.Builder().url(reportUrl).post(contentBody).build()
        val call = httpClient.newCall(request)
        // A background report runs as a blocking call on an executor thread. Its result is not
        // checked and its counters are not restored.
        if (background) { // send on a worker thread
            ExecutorHolder.getInstance().execute { executeCall(call) }
            return
        }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Logger.error("stats report failed, restore values")
                statsPending = false
                // add back all values
                scheduler.downloadedKb.addAndGet(p2p)
                scheduler.uploadedKb.addAndGet(upload)
                scheduler.httpDownloadedKb.addAndGet(http)
                scheduler.segmentRequests.addAndGet(requests)
                failCount.addAndGet(fail)
                rebufferCount.addAndGet(rebuffers)
            }

            // A reply, even one with a non-zero ret or unreadable JSON, only logs the problem.
            // Counters are restored only on a network failure.
            override fun onResponse(call: Call, response: Response) {
                statsPending = false
                var json = ""
                try {
                    json = response.body?.string() ?: ""
                    val obj = JsonParser.parseString(json).asJsonObject
                    if (JsonFields.getInt(obj, "ret") != 0) {
                        Logger.error("report failed json $json")
                    }
                } catch (e: Throwable) {
                    Logger.error("report failed code ${response.code} resp $json ${e.stackTraceToString()}")
                }
            }
        })
    }

    /**
     * Announces this node for the channel. The tag defaults to "<deviceType>_API<sdk>" and is
     * replaced by config.customTag when one is set.
     */
    fun sendChannelRequest() {
        var deviceType = String.format(Locale.ENGLISH, "%s_API%d", AlraVo.deviceType, Build.VERSION.SDK_INT)
        if (config.customTag != null) {
            deviceType = config.customTag!!
        }

        val report = LinkedHashMap<String, Any>()
        report["device"] = "android-native"
        report["type"] = streamingType.value()
        report["channel"] = channel
        report["version"] = "3.14.0"
        report["ts"] = startTimeSec
        report["nat"] = natType

        // signature
        val context = appContext!!
        var signature: String?
        try {
            val packInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
            val cert: ByteArray = packInfo.signatures!![0].toByteArray()
            val md: MessageDigest = MessageDigest.getInstance("SHA1")
            val publicKey: ByteArray = md.digest(cert)
            val hexString = StringBuilder()
            for (i in publicKey.indices) {
                val appendString: String = Integer.toHexString(0xFF and publicKey[i].toInt())
                    .uppercase(Locale.US)
                // Pads single hex digits, so 0x0A becomes "0A" and not "A".
                if (appendString.length == 1) hexString.append("0")
                hexString.append(appendString)
                hexString.append(":")
            }
            signature = hexString.toString()
            // Removes the colon after the last byte.
            signature = signature.substring(0, signature.length - 1)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            signature = null
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            signature = null
        }
        signature?.let {
            report["signature"] = it
        } ?: Logger.error("getSHA1Signature is null")

        if (isLive) {
            report["live"] = true
        } else {
            val pos: Long = getCurrentPosition()
            // The VOD position is sent in whole seconds and only when the player answered.
            if (pos >= 0) report["pos"] = pos / 1000
        }

        var appName: String? = null
        appContext?.let {
            try {
                val applicationInfo = it.packageManager.getApplicationInfo(it.packageName, PackageManager.GET_META_DATA)
                appName = applicationInfo.loadLabel(it.packageManager).toString()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        appName?.let {
            report["app"] = it
        }

        // detect network type
        var nType = "wifi"
        val cm = appContext!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        cm?.let { connectivityManager ->
            val info = connectivityManager.activeNetworkInfo
            nType = if (info != null && info.isConnected) {
                if (info.type == ConnectivityManager.TYPE_ETHERNET) {
                    "ethernet"
                } else {
                    if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.state?.let { it1 ->
                            it1 == NetworkInfo.State.CONNECTED || it1 == NetworkInfo.State.CONNECTING
                        } == true
                    ) {
                        "wifi"
                    } else {
                        "cellular"
                    }
                }
            } else {
                "non_network"
            }
        }
        if (nType != "") {
            netType = nType
        }
        metered = nType != "" && nType != "wifi" && nType != "ethernet"
        report["netType"] = netType
        if (abrEnabled) {
            report["abr"] = true
        }

        // signal fetch
        if (config.signalConfig.main == null) {
            if (config.signalConfigArray.mainAddrs.isNotEmpty()) {
                report["signal"] = config.signalConfigArray.mainAddrs.first()
                report["custom_signal"] = true
            } else {
                val signalHost = when (config.trackerZone) {
                    TrackerZone.USA -> decodeString("")
                    TrackerZone.Europe -> decodeString("")
                    TrackerZone.HongKong -> decodeString("")
                    TrackerZone.China -> decodeString("")
                }
                report["signal"] = "wss://$signalHost"
            }
        } else {
            val signalUrl = config.signalConfig.main!!
            report["signal"] = signalUrl
            report["custom_signal"] = true
        }
        if (config.signalConfig.backup != null) {
            report["signal2"] = config.signalConfig.backup!!
        }
        // A non-empty backup address list overrides any single configured backup URL.
        config.signalConfigArray.backupAddrs?.let {
            if (it.isNotEmpty()) {
                report["signal2"] = it.first()
            }
        }
        report["tag"] = deviceType
        val body = JsonFields.toJsonString(report)!!
        Logger.info("channel request $announceUrl body: ")
        Logger.printer.json(body)
        val contentBody = RequestBody.create(HttpConstants.JSON_MEDIA_TYPE, body)
        val request: Request = Request.Builder().url(announceUrl).post(contentBody).build()
        // A failed announce is only logged. The response body is read and closed before the
        // handling is moved to the main thread.
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Logger.warn("channel failed $e")
            }

            override fun onResponse(call: Call, response: Response) {
                val text = response.body?.string()
                response.close()
                if (text.isNullOrEmpty()) return
                mainHandler.post {
                    try {
                        handleChannelMsg(JsonParser.parseString(text).asJsonObject)
                    } catch (e: Exception) {
                        Logger.error(e.stackTraceToString())
                    }
                }
            }
        })
    }

    /**
     * Runs the call synchronously on the current thread and closes the response. Errors are only
     * logged.
     */
    fun executeCall(call: Call) {
        try {
            call.execute().close()
        } catch (e: Exception) {
            Logger.error(e.stackTraceToString())
        }
    }

    /**
     * Applies the announce reply in a fixed order: limits, required fields, nodeId, intervals,
     * logging, code check, peers, signaling, STUN servers, geo data and the reporter. A reply
     * marked as rejected emits an EngineException with the warning. A non-zero ret marks the
     * server as disconnected, retries for codes of 5000 or above and emits the message.
     */
    fun handleChannelMsg(obj: JsonObject) {
        val retCode = JsonFields.getInt(obj, "ret")
        val data = JsonFields.getJsonObject(obj, "data")
        if (retCode == 0) {
            if (!JsonFields.getBoolean(data, "rejected")) {
                val warn = JsonFields.getString(data, "warn")
                if (warn != null) {
                    Logger.warn(warn)
                    println("P2P warning $warn")
                }
                val message = JsonFields.getString(data, "info")
                if (message != null) {
                    Logger.info(message)
                }

                // For example, fuse_rate 10 sets targetConns 10, maxConns 17 and signalLimit 7.
                // The rate is stored even when it is not positive, which keeps the fuse logic off.
                val fuseRate = JsonFields.getInt(data, "fuse_rate")
                this.fuseRate = fuseRate
                if (fuseRate > 0) {
                    targetConns = fuseRate
                    maxConns = fuseRate + 7
                    signalLimit = 7
                }

                // The limits above are already applied when this check rejects a reply that lacks
                // a required field.
                if (data.get("id") == null || data.get("v") == null
                    || data.get("report_interval") == null || data.get("peers") == null) {
                    Logger.error("Channel request check failed")
                    return
                }
                nodeId = JsonFields.getString(data, "id")
                val vCode = JsonFields.getString(data, "v")
                val reportInterval = JsonFields.getInt(data, "report_interval")
                // Intervals below 20 s become 20. Above that, the server value is used only on an
                // AARCH64 or AARCH32 os.arch, and any other architecture uses 30. For example, 60
                // gives 60 on arm64 and 30 on x86_64.
                val intervalSec = if (reportInterval < 20) {
                    20
                } else {
                    val systemArch = System.getProperties().getProperty("os.arch").uppercase(Locale.ROOT)
                    if (systemArch != "AARCH64" && systemArch != "AARCH32") 30 else reportInterval // if os arch is not arm
                }
                // minConns is the smaller of targetConns and min_conns, and any result of 0 or
                // less becomes 8. For example, target 15 with min_conns 10 gives 10.
                minConns = targetConns.coerceAtMost(JsonFields.getInt(data, "min_conns"))
                if (minConns <= 0) {
                    minConns = 8
                }
                if (P2PLogger.isDebugEnabled()) {
                    Logger.debug("minConns $minConns")
                }
                // Wifi-only, from the server or the config, limits the node only on a metered
                // network. downloadOnly limits it on any network.
                limitedMode = (JsonFields.getBoolean(data, "wifi_only") || config.isWifiOnly) && metered || config.downloadOnly

                // Server debug mode streams logs over a websocket. The socket uses a random 15 to
                // 60 second reconnect delay, a 1.3 backoff and a 95 second ping, and logging is
                // set to verbose. Without it, local debug logging follows config.
                if (JsonFields.getBoolean(data, "debug")) {
                    val logUrl = JsonFields.getString(data, "log_url")
                    if (logUrl != null) {
                        val wsUrl = String.format("%s?app=%s&id=%s&v=%s", logUrl, appContext!!.packageName, nodeId, "3.14.0")
                        Logger.info("logUrl $wsUrl")
                        val delay = Random.nextInt(15..60)
                        val client = HttpClientHolders.getHttpClient().newBuilder()
                            .pingInterval(95L, TimeUnit.SECONDS)
                            .retryOnConnectionFailure(true)
                            .build()
                        val wsManager = WsManager.Builder(appContext!!)
                            .setUrl(wsUrl)
                            .setReconnectDelay(delay * 1000)
                            .setBackoffMultiplier(1.3)
                            .setClient(client)
                            .build()
                        wsManager.stopped = false
                        wsManager.connect()
                        logSink = WsLogFormatStrategy(wsManager)
                    }
                    P2PLogger.configure(true, config.isLogPersistent, LogLevel.VERBOSE.value(), logSink)
                    Logger.info("isLive $isLive channel $channel")
                    val manager = trackerHub.domainRotator
                    if (manager != null) {
                        Logger.warn("tracker domain manager stats: ${manager.getStats()}")
                    }
                    Logger.printer.json(JsonFields.toJsonString(data))
                } else if (config.isDebug) {
                    P2PLogger.configure(true, config.isLogPersistent, config.logLevel.value(), null)
                }

                // Overload sets the strictest limit and replaces the fuse value of 7.
                if (JsonFields.getBoolean(data, "overload")) {
                    Logger.warn("server overloaded, degrade signaling")
                    signalLimit = 4
                }
                Logger.info("libDC version " + LibDC.version())

                // verify the response code against an HMAC of the channel info
                val message2 = channel + nodeId + startTimeSec + "j<nb&)#9!*@A+"
                val messageBytes = message2.toByteArray(Charsets.UTF_8)
                val keyBytes = "3.14.0".toByteArray(Charsets.UTF_8)
                val digest: String
                try {
                    val keySpec = SecretKeySpec(keyBytes, "HmacMD5")
                    val mac: Mac = Mac.getInstance("HmacMD5")
                    mac.init(keySpec)
                    //完成 Mac 操作
                    val encBytes: ByteArray = mac.doFinal(messageBytes)
                    val digits = charArrayOf(
                        '0', '1', '2', '3', '4', '5', '6', '7', '8',
                        '9', 'a', 'b', 'c', 'd', 'e', 'f'
                    )
                    val out = CharArray(encBytes.size shl 1)
                    var j = 0
                    for (i in encBytes.indices) {
                        val v = encBytes[i]
                        out[j++] = digits[((v.toInt() and 0xF0) ushr 4)]
                        out[j++] = digits[(v.toInt() and 0x0F)]
                    }
                    digest = String(out)
                } catch (e: Exception) {
                    throw RuntimeException(e)
                }
                val targetVersionCode = digest.substring(0, 8)
                if (targetVersionCode != vCode) {
                    Logger.error("failed to do channel reuqest")
                    return
                }

                // Tracker peers are appended without the filtering used for other sources.
                // createDataChannel and the checks in connectPendingPeers skip known or blocked
                // ids later.
                val peers = GsonHelper.fromJsonArray(JsonFields.getJsonArray(data, "peers"), Peer::class.java)
                if (peers.isNotEmpty()) {
                    pendingPeers.addAll(peers)
                } else {
                    morePeers()
                }
                // The main signal list is chosen in this order: the server's signal, the
                // configured address list, the configured URL and then the zone default.
                val signalAddrs: List<String>
                if (data.has("signal")) {
                    signalAddrs = listOf(JsonFields.getString(data, "signal")!!)
                } else if (config.signalConfigArray.mainAddrs.isNotEmpty()) {
                    signalAddrs = config.signalConfigArray.mainAddrs
                } else if (config.signalConfig.main != null) {
                    signalAddrs = listOf(config.signalConfig.main!!)
                } else {
                    val signalHost = when (config.trackerZone) {
                        TrackerZone.USA -> decodeString("")
                        TrackerZone.Europe -> decodeString("")
                        TrackerZone.HongKong -> decodeString("")
                        TrackerZone.China -> decodeString("")
                    }
                    signalAddrs = listOf("wss://$signalHost")
                }
                // The server's signal2 wins. The configured backups are used only when the server
                // named no main signal, so a server-chosen main without a backup gives a single
                // connection.
                val signAddrs2: List<String>?
                if (data.has("signal2")) {
                    signAddrs2 = listOf(JsonFields.getString(data, "signal2")!!)
                } else if (JsonFields.getString(data, "signal") == null) {
                    signAddrs2 = if (!config.signalConfigArray.backupAddrs.isNullOrEmpty()) {
                        config.signalConfigArray.backupAddrs
                    } else if (config.signalConfig.backup != null) {
                        listOf(config.signalConfig.backup!!)
                    } else null
                } else {
                    signAddrs2 = null
                }
                val token = JsonFields.getString(data, "token")
                val token2 = JsonFields.getString(data, "token2")
                // If signaling cannot be set up, the method returns before the STUN servers, geo
                // data and the reporter are applied.
                try {
                    connectSignaling(signalAddrs, signAddrs2,
                        token, token2, allowBackup)
                } catch (e: Exception) {
                    Logger.error(e.stackTraceToString())
                    return
                }

                // save iceServers address to local
                val stunServers = GsonHelper.fromJsonArray(JsonFields.getJsonArray(data, "stun"), String::class.java)
                if (stunServers.isNotEmpty()) {
                    config.iceServers.clear()
                    for (stunServer in stunServers) {
                        config.iceServers.add(IceServerSpec(stunServer))
                    }
                }

                val country = JsonFields.getString(data, "country")
                val asn = JsonFields.getString(data, "asn")
                geoInfo = GeoInfo(asn, country)

                // intervalSec is turned into milliseconds, for example 30 → 30000.
                val reporter = StatusReporter(intervalSec * 1000L, ChannelStatsReport(this))
                reportTimer = reporter
                reporter.start()
                return
            }
            val warn = JsonFields.getString(data, "warn")
            if (warn != null) {
                Logger.warn(warn)
            }
            ExceptionEmitterHolder.getInstance().emit(EngineException(warn))
        } else {
            if (serverConnected) {
                serverConnected = false
                mainHandler.post {
                    statsListener?.onServerConnected(false)
                }
            }
            val msg = JsonFields.getString(data, "msg")
            if (msg != null) {
                Logger.warn(msg)
            }
            // Only codes of 5000 or above schedule a retry. Lower codes end the announce attempt.
            if (JsonFields.getInt(data, "code") >= 5000) {
                retryAnnounceRequest()
            }
            ExceptionEmitterHolder.getInstance().emit(EngineException(msg))
        }
    }

    /**
     * Builds the query string for a signal URL. For example, nodeId "abc", backupQuery true and
     * token "t" give "?id=abc&p=android&b=1&c=1&token=t". A null token adds no token parameter.
     */
    fun buildSignalUrl(backupQuery: Boolean, token: String?): String {
        var signalUrl = String.format("?id=%s&p=android&b=1", nodeId)
        if (backupQuery) {
            signalUrl = String.format("%s&c=1", signalUrl, token)
        }
        if (token != null) {
            signalUrl = String.format("%s&token=%s", signalUrl, token)
        }
        return signalUrl
    }

    /**
     * Uses dual signaling only when a backup list exists and its first address differs, ignoring
     * case, from the main list's first address. Otherwise a single socket labelled "main" is used.
     * Both lists must be non-empty, because first() throws on an empty list. The listener is
     * attached before connect, so no early event is missed.
     */
    fun connectSignaling(
        signalUrls: List<String>,
        signalUrls2: List<String>?,
        mainToken: String?,
        backupToken: String?,
        useBackup: Boolean
    ) {
        val newSignaling: Signaling = if (signalUrls2 != null && !signalUrls2.first().equals(signalUrls.first(), true)) {
            val mainUrl = buildSignalUrl(useBackup, mainToken)
            val backupUrl = buildSignalUrl(useBackup, backupToken)
            DualSignaling(signalUrls, signalUrls2, mainUrl, backupUrl)
        } else {
            val url = buildSignalUrl(useBackup, mainToken)
            WsSignaling(signalUrls, url, "main")
        }
        signaling = newSignaling
        newSignaling.setListener(TrackerSignalListener(this))
        signaling?.connect()
    }

    /**
     * Switches a channel to the backup server only when the backup is connected, the channel has
     * buffered signals, the last send went through "main" and the channel is not already on
     * backup. The whole buffer is resent, and sessionId is cleared so later signals also go to the
     * server. Returns true when the switch happened.
     */
    fun tryBackupSignal(dc: DataChannelPeer, remotePeerId: String, signalName: String?): Boolean {
        if (signaling?.isBackupConnected() == true
            && dc.signalBuffer.isNotEmpty() && signalName == "main"
            && dc.signalName != "backup") {
            dc.sessionId = null
            dc.signalName = signaling?.sendSignalBatch(remotePeerId, JsonArray().apply {
                dc.signalBuffer.forEach { add(it) }
            }, "backup")
            return true
        }
        return false
    }

    /**
     * Non-null data is a remote signal, and null means the remote peer was not found. A blocked
     * sender is rejected permanently, with its stored reason.
     */
    fun handleSignal(remotePeerId: String, obj: JsonObject?, intermediator: String?, signalName: String?) {
        if (obj != null) { // receive peer signal
            if (blockedPeers.containsKey(remotePeerId)) {
                val why = blockedPeers[remotePeerId]
                Logger.warn("sendSignalReject $why")
                sendReject(remotePeerId, why ?: "peer $remotePeerId in blocked list", intermediator, true, signalName)
                return
            }
            var dc = dataChannels[remotePeerId]
            val sdpType = JsonFields.getString(obj, "type")
            if (dc != null) {
                if (dc.connected) {
                    Logger.info("datachannel had connected, signal ignored")
                    return
                }
                // deal with conflict signal
                if (sdpType != null && sdpType == "offer" && dc.initiator) {
                    // role conflict: both side are initiator, one side will be reset
                    if (nodeId!! <= remotePeerId) {
                        Logger.warn("$remotePeerId signal type wrong $sdpType, ignored")
                        return
                    }
                    Logger.warn("$remotePeerId signal type wrong $sdpType, convert to non initiator")
                    removeDataChannel(remotePeerId, false)
                    try {
                        dc = createDataChannel(remotePeerId, false, intermediator)
                    } catch (e: Exception) {
                        Logger.error(e.stackTraceToString())
                        return
                    }
                }
            } else {
                // no datachannel and received answer!
                if (sdpType != null && sdpType == "answer") {
                    val warn = "$remotePeerId signal type wrong $sdpType"
                    Logger.warn(warn)
                    // will not block
                    sendReject(remotePeerId, warn, intermediator, false, signalName)
                    removeDataChannel(remotePeerId, false)
                    return
                }
                Logger.info("receive node $remotePeerId connection request")
                if (config.playerInteractor.onStateLowMemory()) {
                    Logger.warn("low memory state, ignore new peer")
                    sendReject(remotePeerId, "low memory state, ignore new peer", intermediator, false, signalName)
                    return
                }
                // Inbound requests are limited by maxConns, not targetConns, so up to the extra
                // margin stays open for others to connect. A full node rejects them permanently.
                val limit = maxConns
                if (dataChannels.size >= limit) {
                    val why = "p2p connections reach limit $limit"
                    Logger.info(why)
                    sendReject(remotePeerId, why, intermediator, true, signalName)
                    return
                }
                try {
                    dc = createDataChannel(remotePeerId, false, intermediator)
                } catch (e: Exception) {
                    Logger.error(e.stackTraceToString())
                    return
                }
            }
            dc.handleSignal(obj)
        } else { // receive peer not found
            val dc = dataChannels[remotePeerId]
            dc?.let {
                // try backup signal
                if (dataChannels.size < targetConns && tryBackupSignal(dc, remotePeerId, signalName)) {
                    Logger.warn("$remotePeerId not found from main, try backup signal")
                    return
                }
                if (dc.signalName == "backup") {
                    return
                }
                removeDataChannel(remotePeerId, false)
                Logger.info("signal from ${signalName ?: intermediator} peer $remotePeerId not found")
                morePeers()
                // A peer found missing through the server is excluded from tracker requests. One
                // missing through a relay is added to that relay's connectedPeerIds, so
                // gatherSharedPeers will not pick it from that relay again.
                if (intermediator == null) {
                    notFoundPeers.add(remotePeerId)
                } else {
                    val inter = dataChannels[intermediator]
                    inter?.connectedPeerIds?.add(remotePeerId)
                }
                connectPendingPeers()
            }
        }
    }

    /**
     * The remote side refused. Only a channel that has not connected yet is dropped, and the peer
     * is blocked only when block is set.
     */
    fun rejectSignal(remotePeerId: String, msg: String?, block: Boolean) {
        Logger.warn("signaling $remotePeerId rejected, reason $msg")
        val dc = dataChannels[remotePeerId]
        if (dc != null && !dc.connected) {
            dataChannels.remove(remotePeerId)
            dc.destroy()
        }

        morePeers()
        if (block) {
            blockedPeers.put(remotePeerId, "signaling $remotePeerId rejected")
        }
        connectPendingPeers()
    }

    /**
     * The reject goes through the intermediator's channel when possible and otherwise through the
     * signal server. A reject delivered through the intermediator returns before lastRejectedId is
     * set, so the repeat check applies only to server rejects.
     */
    fun sendReject(to: String, why: String, tempIntermediator: String?, permanent: Boolean, signalName: String?) { // same reject is sent only once in a row
        if (lastRejectedId != to) {
            tempIntermediator?.let {
                val inter = dataChannels[it]
                if (inter != null && inter.sendPeerReject(to, nodeId!!, why, permanent)) {
                    return
                }
            }
            signaling?.sendReject(to, why, permanent, signalName)
            lastRejectedId = to
        }
    }

    /**
     * Fields with a value of zero are left out, and requests is sent only together with rebuffers.
     * For example, share 120, http 300 and pos 65400 give {"share":120,"http":300,"pos":65,...}. A
     * changed level is written and stored in lastLevel as a side effect. totalConns counts this
     * node too, so it is peers + 1.
     */
    fun buildStatsBody(
        p2p: Int, share: Int, http: Int, fail: Int,
        pos: Long, background: Boolean, requests: Int, rebuffers: Int
    ): String {
        val report = LinkedHashMap<String, Any>()
        if (p2p > 0) {
            report["p2p"] = p2p
        }
        if (share > 0) {
            report["share"] = share
        }
        if (http > 0) {
            report["http"] = http
        }
        if (fail > 0) {
            report["failConns"] = fail
        }
        if (rebuffers > 0) {
            if (requests > 0) {
                report["requests"] = requests
            }
            report["rebuffers"] = rebuffers
        }
        if (pos >= 0) {
            report["pos"] = pos / 1000
        }
        if (abrEnabled && level != lastLevel) {
            report["level"] = level.toString()
            lastLevel = level
        }
        report["totalConns"] = scheduler.peerCount + 1
        if (background) {
            report["off"] = true
        }
        return JsonFields.toJsonString(report)!!
    }

    // peers info sent to other peers
    fun buildPeerArray(peerList: ArrayList<DataChannelPeer>, remotePeer: DataChannelPeer, timestamp: Long): JsonArray {
        val peers = JsonArray()
        for (value in peerList) {
            val secCount = (timestamp - value.createdTime) / 1000
            if (value.remotePeerId != remotePeer.remotePeerId && value.remotePeerId != nodeId
                && secCount > 40) { // time check
                val node = LinkedHashMap<String, Any>()
                node["id"] = value.remotePeerId
                val region = value.region
                if (region != null) {
                    region.asn?.let {
                        node["asn"] = it
                    }
                    region.country?.let {
                        node["country"] = it
                    }
                }
                val element = GsonHelper.gson.toJsonTree(node)
                peers.add(element)
            }
        }
        return peers
    }

    // tag peers with their intermediator and drop the known ones
    fun filterNewPeers(peer: DataChannelPeer, peerList: List<Peer>): ArrayList<Peer> {
        if (peerList.isNotEmpty()) {
            Logger.info("receive ${peerList.size} peers from ${peer.remotePeerId}")
        }
        for (nd in peerList) {
            nd.intermediator = peer.remotePeerId
        }
        return peerList.filter {
            val remotePeerId = it.id
            remotePeerId != null && !dataChannels.containsKey(remotePeerId)
                && !blockedPeers.containsKey(remotePeerId)
                && remotePeerId != nodeId
        } as ArrayList<Peer>
    }

    // select best peers
    @Synchronized
    fun addFilteredPeers(filteredPeers: ArrayList<Peer>, replace: Boolean): Int {
        if (filteredPeers.isNotEmpty()) {
            val geo = geoInfo
            val currentRegion = RegionInfo(geo?.asn, geo?.country)
            val distinctList = mutableListOf<Peer>()
            var selectedList: List<Peer> = distinctList

            // distinct
            val keys = LinkedHashSet<String?>()
            for (node in filteredPeers) {
                val peerId = node.id
                if (peerId != null && !keys.contains(peerId)) {
                    keys.add(peerId)
                    distinctList.add(node)
                }
            }

            val myAsn = currentRegion.asn
            val myCountry = currentRegion.country
            if (!myAsn.isNullOrBlank() && !myCountry.isNullOrBlank()
                && distinctList.size >= 2) { // select nearest peers
                val infoPeers = distinctList.filter { (it.asn.isNullOrBlank() && it.country.isNullOrBlank()) }
                val differentAsnPeers = distinctList.filter { it.country == myCountry && it.asn != myAsn }
                val sameIspPeers = distinctList.filter { it.asn == myAsn && it.country == myCountry }
                val otherPeers = distinctList.filter { !infoPeers.contains(it) && !sameIspPeers.contains(it) && !differentAsnPeers.contains(it) }
                selectedList = sameIspPeers + differentAsnPeers + infoPeers + otherPeers
            }
            // With replace set, the queue is cleared first. Otherwise the new peers go after the
            // existing ones.
            if (replace) pendingPeers.clear()
            pendingPeers.addAll(selectedList)
            Logger.info("after filtered total ${selectedList.size}")
            return selectedList.size
        }
        return 0
    }

    /**
     * Requires nodeId. An outgoing channel reuses the pending connection pool only if it holds
     * signals: HLS asks hasPendingSignals, and DASH checks the first connection's pendingSignals
     * under the pool lock. The channel is put into dataChannels before returning, so the limit and
     * duplicate checks see it at once.
     */
    fun createDataChannel(remotePeerId: String, initiator: Boolean, intermediator: String?): DataChannelPeer {
        Logger.info("create DataChannel $remotePeerId intermediator $intermediator")
        val dc: DataChannelPeer = when (scheduler.streamingType()) {
            StreamingType.HLS -> {
                var pool: PeerChannelPool? = null
                if (initiator) {
                    val manager = channelPool
                    if (manager != null && manager.hasPendingSignals()) {
                        pool = channelPool
                    }
                }
                HlsPeer(nodeId!!, remotePeerId, initiator, config, this, isLive, channel, intermediator, pool)
            }
            StreamingType.DASH -> {
                var pool: PeerChannelPool? = null
                if (initiator) {
                    val manager = channelPool
                    if (manager != null) {
                        var hasPending = false
                        synchronized(manager) {
                            if (manager.connections.isNotEmpty()) {
                                val size = manager.connections.firstOrNull()?.pendingSignals?.size ?: 0
                                if (size > 0) {
                                    hasPending = true
                                }
                            }
                        }
                        if (hasPending) {
                            pool = channelPool
                        }
                    }
                }
                DashPeer(nodeId!!, remotePeerId, initiator, config, this, isLive, channel, intermediator, pool)
            }
        }
        dataChannels[remotePeerId] = dc
        return dc
    }

    /**
     * The channel is removed from the map before it is closed, and send is passed through to
     * close. It is then marked disconnected, its timeout is cancelled and its listener references
     * are cleared. Returns the removed channel, or null if the id was unknown.
     */
    fun removeDataChannel(peerId: String, send: Boolean): DataChannelPeer? {
        val dc = dataChannels[peerId]
        dc?.let {
            dataChannels.remove(peerId)
            dc.close(send)
            dc.connected = false
            PieceUtils.mainHandler.removeCallbacks(dc.timeoutTask)

            dc.msgListener = null
            dc.peerListener = null
        }
        return dc
    }

    /**
     * Active only under a fuse rate. When signaling is open and peers reach fuseRate, a report is
     * sent if any peers exist and signaling is closed, which stops new connections. Once it is
     * closed, not connecting and peers fall to minConns or below, it is reopened with a report.
     * For example, fuse 10 and minConns 8 close at 10 peers and reopen at 8.
     */
    @Synchronized
    fun checkSignalHealth(peerCount: Int) {
        if (fuseRate > 0 && signaling != null) {
            if (signaling?.isOpen() == true && peerCount >= fuseRate && signaling?.normalClosed == false) {
                Logger.warn("reach fuseRate, close signal")
                if (scheduler.peerCount > 0) {
                    reportTimer?.restart()
                    reportStats(false)
                }
                signaling?.close()
            } else if (signaling?.isClosed() == true && peerCount <= minConns
                && signaling?.connecting == false) {
                if (signaling?.reconnect(null) == true) {
                    Logger.warn("low conns $peerCount, reconnect signal")
                    reportTimer?.restart()
                    reportStats(false)
                }
            }
        }
    }

    // drop datachannels that stay unconnected for too long
    fun removeUnconnectedChannels() {
        val currentTimeMillis = System.currentTimeMillis()
        // Removing entries while iterating ConcurrentHashMap values is allowed. The threshold is
        // 20 seconds, so a channel created 25 s ago that never connected is removed.
        for (dc in dataChannels.values) {
            val elapsed = currentTimeMillis - dc.createdTime
            if (elapsed > 20000L && !dc.connected) {
                Logger.warn("delete ${dc.remotePeerId} not connected for $elapsed ms in DCMap")
                removeDataChannel(dc.remotePeerId, false)
            }
        }
    }
}
