/*
 * Runs one peer-to-peer link to a remote peer over an SDP/ICE peer channel, carrying JSON control
 * events and binary piece data for shared media segments. The constructor arms a connection
 * timeout and either takes a ready channel from the optional pool or builds a new one. Signaling
 * comes in through handleSignal and goes out through onSignal and onSignalBatch to the
 * TrackerClient. Incoming events are dispatched in didReceiveJSONMessage to the tracker listener
 * or the BtScheduler; a PIECE header sets currentPiece and remainingPackets, which
 * didReceiveBinaryMessage then counts down per binary packet. Uploads send a PIECE header and then
 * push chunks through sendQueue, which sendNextData drains one item at a time. Download state
 * (downloading, receivedBytes, pieceDataCallback) is partly guarded by synchronized(this).
 */
package com.alravo.core.p2p

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.alravo.core.abs.TimedPayload
import com.alravo.core.geoip.GeoInfo
import com.alravo.core.logger.Logger
import com.alravo.core.logger.P2PLogger
import com.alravo.core.tracking.Peer
import com.alravo.core.tracking.TrackerClient
import com.alravo.core.utils.asList
import com.alravo.core.utils.getBoolean
import com.alravo.core.utils.getInt
import com.alravo.core.utils.getJsonArray
import com.alravo.core.utils.getJsonObject
import com.alravo.core.utils.getLong
import com.alravo.core.utils.getString
import com.alravo.core.utils.toJsonString
import java.io.PrintWriter
import java.io.StringWriter
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet

/**
 * P2P peer sharing playback data.
 * @param peerId local id
 * @param remotePeerId id of peer that need to be connect
 * @param initiator peer's role: offering or answering
 */
abstract class DataChannelPeer(
    peerId: String,
    val remotePeerId: String,
    internal val initiator: Boolean,
    private val config: P2pConfig,
    @Volatile
    var peerListener: TrackerClient?,
    val isSeedOnly: Boolean,
    private val channel: String,
    var sessionId: String?,
    private val pool: PeerChannelPool? = null,
) : Comparable<DataChannelPeer>, PeerChannelListener {

    /**
     * Puts the initiator's id first so both ends derive the same pair id: if A initiates to B, A
     * builds "A-B" from peerId-remotePeerId and B builds "A-B" from remotePeerId-peerId.
     */
    private val peerPairId = if (initiator) String.format("%s-%s", peerId, remotePeerId) else
        String.format("%s-%s", remotePeerId, peerId)

    @Volatile
    internal var connected = false

    /**
     * Holds ByteBuffer chunks or other payloads waiting for sendNextData; only ByteBuffer items
     * are added to bufferedBytes.
     */
    @Volatile
    private var sendQueue = ConcurrentLinkedQueue<Any>()

    @Volatile
    internal var sending = false

    /**
     * Throughput estimate used by compareTo; 0 means not yet measured. It is seeded from the
     * METADATA round trip and blended after each finished download.
     */
    internal var weight = 0

    internal var createdTime = System.currentTimeMillis()

    val connectedPeerIds = CopyOnWriteArraySet<String>()

    internal val sharedPlaylists = HashMap<String, TimedPayload>()

    private var platform = "unknown"
    private var mobile = false
    internal var webMobile = false
    var region: RegionInfo? = null

    @Volatile
    var choked = false

    internal var chokeCount = 0

    private var sentClose = false

    private var gotSignal = false
    private var sentSignal = false

    private val peerChannel: PeerChannel

    internal var superPeer = false

    var superToken: String? = null

    @Volatile
    var uploading = false

    @Volatile
    internal var downloading = false

    /**
     * Bytes taken off sendQueue for the current upload; reset by sendPiece, abortPiece and send
     * failures. onPieceAck only notifies the scheduler while it is positive.
     */
    private var bufferedBytes = 0

    @Volatile
    internal var receivedBytes = 0

    private var requestStartTime = 0L
    private var uploadCompleteTime = 0L
    private var ackRate = 0
    /**
     * Starts at the creation time and is refreshed on each REQUEST and PIECE event.
     */
    internal var lastPieceReceivedTime = createdTime
    internal var firstPacketTime = 0L

    @Volatile
    internal var remainingPackets = 0

    /**
     * Placeholder piece with sn -1 and zero attachments, so binary data arriving before any PIECE
     * header is dropped.
     */
    @Volatile
    internal var currentPiece = PieceMsg(-1L, "", 0, 0, 0, false, null)

    /**
     * Starts at 1 for the remote peer itself; METADATA adds the reported count and STATS
     * overwrites it.
     */
    var peerCount = 1
        private set

    private val requestQueue = ConcurrentLinkedQueue<Map<String, Any?>>()

    /**
     * The attachment count in a PIECE header is derived from this size in sendPieceData.
     */
    private val maxPacketSize = 64000

    @Volatile
    var pieceDataCallback: ((ByteBuffer, Int, PieceMsg) -> Unit)? = null

    @Volatile
    var msgListener: BtScheduler? = null

    /**
     * Posted in init and removed when the channel opens or the peer is destroyed.
     */
    internal val timeoutTask = Runnable {
        onConnectionTimeout()
    }

    /**
     * Pair key of the last reject sent; sendPeerReject uses it to skip an identical reject sent
     * twice in a row.
     */
    private var lastSignalKey = ""

    /**
     * Collects outgoing signals while it holds fewer than 10 entries (a batch is added whole, so
     * it can go past 10). Nothing is collected when signalName is "backup", and the buffer is
     * cleared once the channel opens.
     */
    internal val signalBuffer = arrayListOf<JsonObject>()

    var signalName: String? = null

    var lastStatsTime = createdTime

    @Volatile
    var lastLostSn = 0L

    val peerPools = CopyOnWriteArrayList<Peer>()

    internal val activeSegments = CopyOnWriteArraySet<Any>()

    init {
        // The initiator gets 15 s to connect and the answering side 12 s.
        val timeout = if (initiator) 15000L else 12000L
        PieceUtils.mainHandler.postDelayed(timeoutTask, timeout)
        // The pool is locked while a channel is taken. An empty pool yields a fresh preflight
        // connection. Otherwise one is polled, and one new connection is added back when fewer
        // than 5 remain.
        val connection = pool?.let {
            synchronized(it) {
                if (it.connections.isEmpty()) {
                    it.createPreflightConnection()
                } else {
                    it.connections.poll()!!.also { _ ->
                        if (it.connections.size < 5) {
                            it.connections += it.createPreflightConnection()
                        }
                    }
                }
            }
        }
        // A pooled channel may already have produced signals before this peer existed, so the
        // listener is pointed here and those signals are replayed through onSignalBatch to reach
        // the tracker.
        if (connection != null) {
            Logger.info("get peer from pool, signal size ${connection.pendingSignals.size}")
            peerChannel = connection
            connection.listener = this
            val signals = JsonArray()
            for (signal in connection.pendingSignals) {
                signals.add(signal)
            }
            onSignalBatch(signals)
        } else {
            // No pool, or no pooled channel: a new channel is created, with this object as its
            // listener.
            peerChannel = PeerChannel(peerPairId, initiator, this, config.iceServers)
        }
    }

    fun handleSignal(data: JsonObject) {
        // Set even when the signal is then ignored, so the timeout log shows that the remote side
        // did answer.
        gotSignal = true
        // Once the channel is connected or closed, late signals are discarded.
        if (peerChannel.connected || peerChannel.closed) {
            return
        }
        when (data.getString("type")) {
            "offer" -> {
                // An offer is applied only if neither an offer nor an answer has been seen. Each
                // channel therefore takes exactly one remote description, and any later offer or
                // answer is dropped.
                if (!peerChannel.offerReceived && !peerChannel.answerReceived) {
                    peerChannel.offerReceived = true
                    val description = data.getString("sdp")
                    peerChannel.onReceiveOffer(description)
                }
            }
            "answer" -> {
                if (!peerChannel.answerReceived && !peerChannel.offerReceived) {
                    peerChannel.answerReceived = true
                    val description = data.getString("sdp")
                    peerChannel.onReceiveAnswer(description)
                }
            }
            "candidate" -> {
                val candidateJson = data.getJsonObject("candidate")
                val candidate = candidateJson.getString("candidate")
                val sdpMLineIndex = candidateJson.getInt("sdpMLineIndex")
                val sdpMid = candidateJson.getString("sdpMid")
                // A candidate without its candidate line or sdpMid is dropped.
                if (candidate == null || sdpMid == null) {
                    return
                }
                // Until the underlying connection exists, candidates are kept in pendingCandidates
                // instead of being applied.
                if (peerChannel.connection == null) {
                    peerChannel.pendingCandidates += IceCandidate(
                        candidate,
                        sdpMLineIndex,
                        sdpMid,
                    )
                } else {
                    peerChannel.onReceiveCandidate(
                        candidate,
                        sdpMid,
                        sdpMLineIndex,
                    )
                }
            }
        }
    }

    val isAvailable: Boolean
        /**
         * The peer can take a new request only when open, idle and not choked. The getter is
         * synchronized to match the blocks that flip downloading.
         */
        @Synchronized get() = connected && !downloading && !choked

    private fun onConnectionTimeout() {
        // The log line says whether signals were ever received or sent, which helps tell a
        // signaling failure from a connectivity failure.
        Logger.warn("dc $peerPairId connection timeout gotSignal $gotSignal sentSignal $sentSignal signalName $signalName")
        peerListener?.onDataChannelTimeout(this@DataChannelPeer, gotSignal, sentSignal)
    }

    internal fun sendNextData() {
        // Ends a drain when the channel is down or nothing is queued; clearing sending lets the
        // next enqueueData start a new drain.
        if (!peerChannel.connected || sendQueue.isEmpty()) {
            sending = false
            return
        }
        sending = true
        sendQueue.poll()?.let { segment ->
            if (segment is ByteBuffer) {
                // bufferedBytes grows as each chunk is handed to the channel, not when it is
                // enqueued.
                bufferedBytes += segment.remaining()
            }
            // The callback runs at most once per item because it unregisters itself. On failure it
            // drops the whole queue and retries after 400 ms, and that retry stops unless new data
            // was queued. On success it continues on the main handler instead of recursing.
            val sendCallback: (Boolean) -> Unit = { success ->
                peerChannel.bufferedAmountLowCallback = null
                if (!success) {
                    sendQueue.clear()
                    bufferedBytes = 0
                    PieceUtils.mainHandler.postDelayed({
                        sendNextData()
                    }, 400)
                } else {
                    PieceUtils.mainHandler.post {
                        sendNextData()
                    }
                }
            }
            // If the channel refuses the item, the failure path runs right away.
            if (!peerChannel.sendData(segment)) {
                return@let sendCallback(false)
            }
            // Backpressure: above 64 * 1024 = 65536 buffered bytes, the next send waits for the
            // channel's low-buffer callback. For example, 70000 buffered parks the callback, while
            // 10000 continues at once.
            if ((peerChannel.dataChannel?.bufferedAmount() ?: 0) > 64 * 1024) {
                peerChannel.bufferedAmountLowCallback = sendCallback
            } else {
                sendCallback(true)
            }
        }
    }

    override fun compareTo(other: DataChannelPeer): Int {
        // Unmeasured peers (weight 0) sort ahead of measured ones, which sort by descending
        // weight; for example, weights 0, 20 and 50 sort as 0, 50, 20.
        if (other.weight == 0) {
            return 1
        } else if (weight == 0) {
            return -1
        }
        return other.weight - weight
    }

    /**
     * Sends the next request queued by sendRequest and restarts the download state and timer. It
     * returns false on an empty queue so callers can end the download.
     */
    private fun sendNextRequest(): Boolean {
        if (!requestQueue.isEmpty()) {
            val msg = requestQueue.poll()
            Logger.info("get msg from sendReqQueue $msg")
            synchronized(this) {
                downloading = true
                receivedBytes = 0
            }
            requestStartTime = System.currentTimeMillis()
            sendJson(msg!!)
            return true
        }
        return false
    }

    /**
     * @param data msg data
     */
    override fun didReceiveBinaryMessage(data: ByteBuffer) {
        // Binary data with no download in progress breaks the protocol, so the listener is asked
        // to close this link non-fatally.
        if (!downloading) {
            Logger.error("peer $remotePeerId is not downloading, data ignored")
            peerListener?.onDataChannelClose(this@DataChannelPeer, false)
            return
        }
        if (currentPiece.attachments == 0) {
            Logger.error("peer pieceMsg is not init, data ignored")
            return
        }
        val now = System.currentTimeMillis()
        if (firstPacketTime == 0L) {
            firstPacketTime = now
        }
        // Packets are numbered 1..attachments. In forward order the number is attachments minus
        // remaining; in reverse it is remaining + 1. With 3 attachments, forward packets map to 1,
        // 2, 3 and reverse ones to 3, 2, 1.
        --remainingPackets
        val dataSn = if (currentPiece.reverse) remainingPackets + 1 else currentPiece.attachments - remainingPackets
        // In reverse order, one packet past the expected count drives remainingPackets to -1 and
        // dataSn to 0, so that packet is dropped here.
        if (dataSn <= 0) {
            Logger.error("peer dataSn $dataSn, data ignored")
            return
        }
        val finished = remainingPackets == 0
        synchronized(this) {
            receivedBytes += data.remaining()
        }
        pieceDataCallback?.let {
            // The callback gets a new buffer over the whole backing array, positioned at 0.
            val newBuf = ByteBuffer.wrap(data.array())
            it(newBuf, dataSn, currentPiece)
        }
        // The weight is bytes per millisecond, blended 40% new and 60% old. For example, 640000
        // bytes in 200 ms gives 3200; with an old weight of 2000 that becomes 1280 + 1200 = 2480.
        // Super peers are pinned at 1.
        if (finished && requestStartTime > 0) {
            val duration = (now - requestStartTime).toInt()
            if (duration > 0) {
                var w = 1
                if (!superPeer) {
                    w = currentPiece.dataSize / duration
                    if (weight > 0) {
                        w = (w * 0.4 + weight * 0.6).toInt()
                    }
                }
                weight = w
            }
        }
        if (finished) {
            val ack = mutableMapOf<String, Any?>(
                "event" to "PIECE_ACK",
                "seg_id" to currentPiece.segId,
                "size" to currentPiece.dataSize,
            )
            // The ack also reports how many times checkChoke has counted this peer as slow.
            if (chokeCount > 0) {
                ack["miss"] = chokeCount
            }
            sendJson(ack)
            requestStartTime = 0
            firstPacketTime = 0
            // Starts the next queued request, or ends the download and drops the data callback
            // when none is waiting.
            if (!sendNextRequest()) {
                synchronized(this) {
                    pieceDataCallback = null
                    downloading = false
                }
            }
        }
    }

    /**
     * @param json msg data
     */
    @Suppress("UNCHECKED_CAST")
    override fun didReceiveJSONMessage(json: JsonObject) {
        when (json.getString("event")) {
            "METADATA" -> {
                // sendMetadata started the timer on the initiator, so the round trip seeds the
                // weight as 100000 divided by the milliseconds; for example, 250 ms gives 400.
                if (initiator) {
                    val duration = (System.currentTimeMillis() - requestStartTime).toInt()
                    if (duration > 0) {
                        weight = 100000 / duration
                        Logger.info("handle Metadata from ${remotePeerId} initial weight $weight")
                    }
                    requestStartTime = 0
                }
                val dataChannel = json.getString("channel")
                // A peer on another channel cannot share data, so the link is torn down.
                if (dataChannel != channel) {
                    Logger.error("peer channel $dataChannel not matched!")
                    destroy()
                    return
                }
                val pos = json.getAsJsonObject("region")
                if (pos != null) {
                    region = RegionInfo(
                        pos.getString("asn"),
                        pos.getString("country"),
                    )
                }
                when (json.getString("platform")) {
                    "IOS" -> {
                        platform = "IOS"
                    }
                    "ANDROID" -> {
                        platform = "ANDROID"
                    }
                    "WEB" -> {
                        platform = "WEB"
                    }
                }
                mobile = json.getBoolean("mobile")
                json.getBoolean("mobile_net")
                // Only mobile web peers are flagged here; the platform stays "unknown" for values
                // not listed above.
                webMobile = mobile && platform == "WEB"
                if (json.getBoolean("super")) {
                    Logger.info("got super peer $remotePeerId")
                    superPeer = true
                    superToken = json.getString("token")
                }
                val version = json.getString("version")
                val peers = json.getInt("peers")
                // The remote peer's own connections are added to the starting count of 1.
                if (peers > 0) {
                    peerCount += peers
                    Logger.info("$remotePeerId now has $peerCount peers")
                }
                Logger.info("$remotePeerId platform $platform version $version")

                // The shared peers are appended to peerPools; STATS later replaces the list.
                peerPools.addAll(json.getJsonArray("shared_peers").asList(Peer::class.java))
                try {
                    // Exceptions from the listener are caught and logged with their stack trace.
                    peerListener?.onDataChannelMetaData(this, json, peerPools.toList())
                } catch (e: Exception) {
                    Logger.error(StringWriter().also { e.printStackTrace(PrintWriter(it)) }.toString())
                }
            }
            "PEER_SIGNAL" -> {
                val signal = json.getString("action")
                // Both the long and the short field names are accepted. The signal is relayed only
                // when the action, sender and target are all present.
                val to = json.getString("to_peer_id") ?: json.getString("to")
                val from = json.getString("from_peer_id") ?: json.getString("from")
                val signalContent = json.getAsJsonObject("data")
                val err = json.getString("reason")
                val fatal = json.getBoolean("fatal")
                if (to != null && from != null && signal != null) {
                    peerListener?.onDataChannelPeerSignal(this@DataChannelPeer, signal, to, from, signalContent, err, fatal)
                }
            }
            "REQUEST" -> {
                lastPieceReceivedTime = System.currentTimeMillis()
                val urgent = json.getBoolean("urgent")
                val segId = json.getString("seg_id")
                val sn = json.getLong("sn")
                val level = json.getInt("level")
                val reverse = json.getBoolean("reverse")
                // Only one upload runs at a time: a second REQUEST is answered with
                // PIECE_NOT_FOUND. The flag is set before the scheduler is notified and is cleared
                // by onUploadComplete.
                if (uploading) {
                    Logger.error("$remotePeerId is uploading when receive request")
                    sendPieceNotFound(segId, sn, level)
                    return
                }
                uploading = true
                msgListener?.onDataChannelRequest(this, segId, sn, level, urgent, reverse)
            }
            "PIECE" -> {
                lastPieceReceivedTime = System.currentTimeMillis()
                val segId = json.getString("seg_id")
                if (segId == null) {
                    Logger.error("DC_PIECE segId == null")
                    return
                }
                val sn = json.getLong("sn")
                val level = json.getInt("level")
                val size = json.getInt("size")
                val reverse = json.getBoolean("reverse")
                val attachments = json.getInt("attachments")
                // The ext block is optional; a missing "from" becomes empty.
                val ext = with(json.getAsJsonObject("ext")) {
                    if (this != null) {
                        PieceMsgExt(
                            getString("from") ?: "",
                            getInt("incompletes"),
                            getString("hash")
                        )
                    } else null
                }
                // The header arms binary reception: the packet counter and currentPiece are set
                // before the scheduler sees the piece, so packets can be numbered in
                // didReceiveBinaryMessage.
                remainingPackets = attachments
                currentPiece = PieceMsg(sn, segId, level, size, attachments, reverse, ext)
                synchronized(this) {
                    receivedBytes = 0
                }
                msgListener?.onDataChannelPiece(this@DataChannelPeer, currentPiece)
            }
            "HAVE", "HAVE_REVERSE" -> {
                val sn = json.getLong("sn")
                val segId = json.getString("seg_id")
                val level = json.getInt("level")
                val size = json.getInt("size")
                val complete = json.getBoolean("complete")
                // Reverse order is carried by the event name, not by a field.
                val reverse = json.getString("event") == "HAVE_REVERSE"
                val currLostPieceSn = json.getLong("curr_lost_sn")
                // Forwarded only with a listener and a segment id; a missing id is logged.
                if (msgListener != null && segId != null) {
                    msgListener?.onDataChannelHave(this@DataChannelPeer, sn, segId, level, size, reverse, complete, currLostPieceSn)
                } else {
                    if (segId == null) {
                        Logger.error("${json.getString("event")} segId is null")
                    }
                }
            }
            "LOST" -> {
                val sn = json.getLong("sn")
                val segId = json.getString("seg_id")
                val level = json.getInt("level")
                msgListener?.onDataChannelLost(this@DataChannelPeer, sn, segId, level)
            }
            "STATS" -> {
                lastStatsTime = System.currentTimeMillis()
                val peers = json.getInt("total_conns")
                // A positive total_conns that differs from the current count replaces peerCount.
                if (peers > 0 && peerCount != peers) {
                    peerCount = peers
                    Logger.info("$remotePeerId now has $peerCount peers")
                }
                json.getInt("level")
                // The shared peer list is replaced, not merged.
                peerPools.clear()
                peerPools.addAll(json.getJsonArray("shared_peers").asList(Peer::class.java))
                // keep only the ids the remote peer still shares
                val connectedPeers = arrayListOf<String>()
                // When the remote peer shares no peers at all, nothing is kept and
                // connectedPeerIds ends up empty.
                connectedPeerIds.forEach { peerId ->
                    if (peerPools.isEmpty()) {
                        return@forEach
                    }
                    for (peer in peerPools) {
                        if (peer.id == peerId) {
                            connectedPeers += peerId
                            break
                        }
                    }
                }
                connectedPeerIds.clear()
                connectedPeerIds.addAll(connectedPeers)
            }
            "PIECE_ACK" -> {
                // An ack without a segment id is ignored.
                val segId = json.getString("seg_id") ?: return
                onPieceAck(segId, json.getInt("size"), json.getInt("miss"))
            }
            "CLOSE" -> {
                if (P2PLogger.isDebugEnabled()) Logger.debug("Receive DC_CLOSE")
                // CLOSE is reported only while the channel is connected.
                if (peerChannel.connected) {
                    peerListener?.onDataChannelClose(this, json.getBoolean("fatal"))
                }
            }
            "PIECE_NOT_FOUND" -> {
                if (P2PLogger.isDebugEnabled()) Logger.debug("Receive DC_PIECE_NOT_FOUND")
                // A missing piece still advances the request chain before the scheduler is told,
                // so the queue keeps moving.
                if (!sendNextRequest()) {
                    synchronized(this) {
                        pieceDataCallback = null
                        downloading = false
                    }
                }
                val segId = json.getString("seg_id")
                val sn = json.getLong("sn")
                val level = json.getInt("level")
                msgListener?.onDataChannelPieceNotFound(this, segId, sn, level)
            }
            "PIECE_CANCEL" -> {
                if (P2PLogger.isDebugEnabled()) Logger.debug("Receive PIECE_CANCEL, send queue ${sendQueue.size}, uploading $uploading")
                val segId = json.getString("seg_id")
                msgListener?.onDataChannelPieceCancel(this@DataChannelPeer, segId, json.getLong("sn"), json.getInt("level"))
                // Not forced, so an abort is sent only if an upload or queued data exists.
                abortPiece("transfer canceled", segId, false)
            }
            "PIECE_ABORT" -> {
                // The remote peer gave up uploading to us. Download state is cleared without
                // starting the next queued request.
                if (downloading) {
                    pieceDataCallback = null
                    downloading = false
                    val reason = json.getString("reason")
                    msgListener?.onDataChannelPieceAbort(this@DataChannelPeer, currentPiece.sn, currentPiece.segId, currentPiece.level, reason)
                }
            }
            "GET_PEERS" -> {
                if (P2PLogger.isDebugEnabled()) Logger.debug("Receive DC_GET_PEERS")
                peerListener?.onDataChannelGetPeers(this@DataChannelPeer)
            }
            "PLAYLIST" -> {
                // Playlist sharing is off unless the config enables it. Entries are stored by URL
                // with their sequence number, and a later entry replaces an earlier one.
                if (!config.isSharePlaylist) {
                    return
                }
                val key = json.getString("url")
                val value = json.getString("data")
                val seq = json.getLong("seq")
                if (key != null && value != null) {
                    sharedPlaylists[key] = TimedPayload(
                        seq,
                        value
                    )
                }
            }
            "CHOKE" -> {
                Logger.info("choke peer $remotePeerId")
                // Remote choke: isAvailable turns false until UNCHOKE arrives.
                choked = true
            }
            "UNCHOKE" -> {
                Logger.info("unchoke peer $remotePeerId")
                choked = false
            }
            else -> {
                Logger.warn("unknown dc event")
                if (P2PLogger.isDebugEnabled()) Logger.logObject(json)
            }
        }
    }

    /**
     * @param json signal data
     */
    override fun onSignal(json: JsonObject) {
        // A single local signal is wrapped in a one-element array so the tracker sees one format.
        sentSignal = true
        if (signalName != "backup" && signalBuffer.size < 10) {
            signalBuffer.add(json)
        }
        peerListener?.onDataChannelSignal(this, JsonArray().apply { add(json) })
    }

    /**
     * @param json signal data
     */
    override fun onSignalBatch(json: JsonArray) {
        sentSignal = true
        if (signalName != "backup" && signalBuffer.size < 10) {
            json.forEach { signalBuffer.add(it.asJsonObject) }
        }
        peerListener?.onDataChannelSignal(this, json)
    }

    override fun peerChannelDidClose() {
        if (P2PLogger.isDebugEnabled()) Logger.debug("peerchannel closed $peerPairId")
        try {
            // Exceptions from the listener are logged and not rethrown into the channel.
            peerListener?.onDataChannelClose(this, false)
        } catch (e: Exception) {
            Logger.error(StringWriter().also { e.printStackTrace(PrintWriter(it)) }.toString())
        }
    }

    override fun peerChannelDidDisconnect() {
        if (P2PLogger.isDebugEnabled()) Logger.debug("peerchannel disconnected $peerPairId")
        // A disconnect is reported only after the link has opened.
        if (connected) {
            msgListener?.onDataChannelDisconnect(this)
        }
    }

    override fun peerChannelDidFail() {
        if (P2PLogger.isDebugEnabled()) Logger.debug("peerchannel failed $peerPairId")
        try {
            // The flag passed is true only when the channel failed before it ever opened and no
            // non-fatal CLOSE was sent.
            peerListener?.onDataChannelFail(this, !connected && !sentClose)
        } catch (e: Exception) {
            Logger.error(StringWriter().also { e.printStackTrace(PrintWriter(it)) }.toString())
        }
    }

    override fun peerChannelDidOpen() {
        // Buffered signals are no longer needed and the timeout is cancelled. onDataChannelOpen
        // runs before connected is set, and only for the first open.
        signalBuffer.clear()
        PieceUtils.mainHandler.removeCallbacks(timeoutTask)
        if (!connected) {
            peerListener?.onDataChannelOpen(this@DataChannelPeer)
            connected = true
        }
    }

    fun destroy() {
        // CLOSE has to be sent before dispose, because sendJson needs a connected channel.
        // Clearing the listeners afterward silences later callbacks.
        sendClose(false)
        peerChannel.dispose()
        connected = false
        PieceUtils.mainHandler.removeCallbacks(timeoutTask)
        peerListener = null
        msgListener = null
    }

    /** Sends CLOSE (with [fatal]) and closes the channel, keeping the listeners. */
    fun close(fatal: Boolean) {
        sendClose(fatal)
        peerChannel.dispose()
    }

    /** Restarts the connection clock, e.g. when the signals are sent again through the backup server. */
    fun resetTime(time: Long) {
        createdTime = time
    }

    override fun toString(): String {
        return "peerId $remotePeerId weight $weight platform $platform"
    }

    fun sendClose(fatal: Boolean) {
        // Only a non-fatal close is remembered; peerChannelDidFail reads it.
        if (!fatal) {
            sentClose = true
        }
        val msg = mutableMapOf(
            "event" to "CLOSE",
            "fatal" to fatal,
        )
        sendJson(msg)
    }

    fun sendMetadata(field: Any, sequential: Boolean, peers: Int, region: GeoInfo?, mobileData: Boolean, peersToShare: JsonArray) {
        if (initiator) {
            // The initiator starts timing here; the reply METADATA seeds the weight.
            requestStartTime = System.currentTimeMillis()
        }
        val msg = mutableMapOf<String, Any?>(
            "event" to "METADATA",
            "field" to field,
            "platform" to "ANDROID",
            "channel" to channel,
            "version" to "3.14.0",
            "sequential" to sequential,
            "peers" to peers,
            "mobile" to !config.isSetTopBox,
            "mobile_net" to mobileData
        )
        // Only region fields that are not null are sent.
        region?.let {
            val json = mutableMapOf<String, Any?>()
            if (it.asn != null) {
                json["asn"] = it.asn
            }
            if (it.country != null) {
                json["country"] = it.country
            }
            msg["region"] = json
        }
        msg["shared_peers"] = peersToShare
        sendJson(msg)
    }

    fun sendPeerSignal(toPeerId: String, fromPeerId: String, data: JsonObject?): Boolean {
        val msg = mutableMapOf<String, Any?>(
            "event" to "PEER_SIGNAL",
            "action" to "signal",
            "to_peer_id" to toPeerId,
            "from_peer_id" to fromPeerId,
        )
        if (data != null) {
            msg["data"] = data
        }
        return sendJson(msg)
    }

    fun sendPeerReject(toPeerId: String, fromPeerId: String, reason: String?, fatal: Boolean): Boolean {
        // A reject for the same to-from pair as the previous one returns true without sending. Any
        // different pair in between allows it again.
        val key = toPeerId + "-" + fromPeerId
        if (lastSignalKey == key) {
            return true
        }
        lastSignalKey = key
        val msg = mutableMapOf<String, Any?>(
            "event" to "PEER_SIGNAL",
            "action" to "reject",
            "to_peer_id" to toPeerId,
            "from_peer_id" to fromPeerId,
            "fatal" to fatal,
        )
        if (reason != null) {
            msg["reason"] = reason
        }
        return sendJson(msg)
    }

    fun abortPiece(reason: String, segId: String?, force: Boolean): Boolean {
        // Runs when forced or when an upload is active or queued. It reports the bytes already
        // handed out as a partial ack, resets the counters and tells the remote side; it returns
        // false when there was nothing to abort.
        if (force || uploading || sendQueue.isNotEmpty()) {
            onUploadComplete()
            abortSending(segId)
            bufferedBytes = 0
            val m = mutableMapOf(
                "event" to "PIECE_ABORT",
                "reason" to reason
            )
            return sendJson(m)
        }
        return false
    }

    private fun abortSending(segId: String?) {
        sendQueue.clear()
        if (segId != null) {
            // The size passed is bufferedBytes, read before abortPiece zeroes it.
            onPieceAck(segId, bufferedBytes, 0)
        }
    }

    fun cancelPiece(sn: Long, level: Int, segId: String) {
        if (!downloading) return
        // A cancel for an older sn than the piece in progress is ignored.
        if (currentPiece.sn > sn) {
            Logger.warn("cancel download $segId to $remotePeerId not match ${currentPiece.segId}")
            return
        }
        Logger.info("cancel download $segId to $remotePeerId remain packets $remainingPackets")
        firstPacketTime = 0L
        val msg = mutableMapOf<String, Any?>(
            "event" to "PIECE_CANCEL",
        )
        // An empty segId is left out. The level is sent only for non-negative sn, the same rule
        // the other senders use.
        if (segId != "") msg["seg_id"] = segId
        msg["sn"] = sn
        if (sn >= 0) {
            msg["level"] = level
        }
        sendJson(msg)
    }

    fun sendHave(sn: Long, segId: String, level: Int, reverse: Boolean, complete: Boolean, size: Int, currLostPieceSn: Long): Boolean {
        if (sn >= 0) {
            if (P2PLogger.isDebugEnabled()) Logger.debug("sendMsgHave $sn to $remotePeerId reverse $reverse complete $complete")
        } else {
            if (P2PLogger.isDebugEnabled()) Logger.debug("sendMsgHave $segId to $remotePeerId reverse $reverse complete $complete")
        }
        val m = mutableMapOf<String, Any?>()
        // Reverse announcements carry no complete flag. The size is sent only when positive, and
        // curr_lost_sn only when it is above 0.
        if (reverse) {
            m["event"] = "HAVE_REVERSE"
        } else {
            m["event"] = "HAVE"
            m["complete"] = complete
        }
        m["sn"] = sn
        if (size > 0) {
            m["size"] = size
        }
        if (sn >= 0) {
            m["level"] = level
        }
        m["seg_id"] = segId
        if (currLostPieceSn > 0) {
            m["curr_lost_sn"] = currLostPieceSn
        }
        return sendJson(m)
    }

    fun sendLost(sn: Long, segId: String, level: Int) {
        val m = mutableMapOf<String, Any?>(
            "event" to "LOST",
            "sn" to sn,
            "seg_id" to segId,
        )
        if (sn >= 0) {
            m["level"] = level
        }
        sendJson(m)
    }

    fun sendPieceNotFound(segId: String?, sn: Long, level: Int) {
        // Answering not-found also ends the upload, so the next REQUEST is accepted.
        onUploadComplete()
        if (P2PLogger.isDebugEnabled()) Logger.debug("sendPieceNotFound $sn to $remotePeerId")
        val m = mutableMapOf<String, Any?>(
            "event" to "PIECE_NOT_FOUND",
            "sn" to sn,
        )
        if (sn >= 0) {
            m["level"] = level
        }
        if (segId != null) {
            m["seg_id"] = segId
        }
        sendJson(m)
    }

    fun sendRequest(segId: String?, sn: Long, level: Int, urgent: Boolean, reverse: Boolean): Boolean {
        val m = mutableMapOf<String, Any?>(
            "event" to "REQUEST",
            "sn" to sn,
        )
        if (segId != null) {
            m["seg_id"] = segId
        }
        if (sn >= 0) {
            m["level"] = level
        }
        m["urgent"] = urgent
        m["reverse"] = reverse
        // While a download runs, the request is queued for sendNextRequest and true is returned
        // without sending. Otherwise the peer is marked as downloading before the request goes
        // out.
        if (downloading) {
            Logger.info("$remotePeerId add req $sn in queue")
            requestQueue.offer(m)
            return true
        } else {
            synchronized(this) {
                downloading = true
                receivedBytes = 0
            }
        }
        requestStartTime = System.currentTimeMillis()
        return sendJson(m)
    }

    fun checkChoke(force: Boolean) {
        val now = System.currentTimeMillis()
        // If no request is being timed, requestStartTime is 0, the duration is huge and the call
        // always counts.
        val duration = (now - requestStartTime)
        // Counts a slow peer when forced or when the request has run at least 1000 ms. The peer is
        // choked exactly on the fourth count; for example, a request started 1500 ms ago counts
        // once.
        if (force || duration >= 1000) {
            chokeCount++
            if (chokeCount == 4) {
                Logger.warn("Choke peer $remotePeerId")
                choked = true
            }
        } else {
            Logger.info("duration $duration no need choke")
        }
    }

    fun onUploadComplete() {
        Logger.info("$remotePeerId upload complete")
        uploading = false
    }

    fun sendJson(msg: Map<String, Any?>): Boolean {
        // Returns false only when the channel is not connected. True means the text was handed to
        // the channel, not that it was delivered.
        if (!peerChannel.connected) {
            return false
        }
        if (P2PLogger.isDebugEnabled() && msg["event"] != "PLAYLIST" && msg["event"] != "PEER_SIGNAL")
            Logger.debug("dc bufferSize ${peerChannel.dataChannel?.bufferedAmount() ?: 0} " + "sendJSON $msg to $remotePeerId")
        val jsonString = msg.toJsonString()!!
        peerChannel.sendJsonMessage(jsonString)
        return true
    }

    fun sendPieceData(buffer: ByteArray, segId: String, sn: Long, level: Int, reverse: Boolean, ext: PieceMsgExt?) {
        val dataSize = buffer.size
        // The attachment count is the size divided by 64000, rounded up: 150000 bytes gives 3
        // (64000 + 64000 + 22000), while 128000 gives exactly 2.
        sendPiece(
            PieceMsg(
                sn = sn,
                segId = segId,
                level = level,
                dataSize = dataSize,
                attachments = with(dataSize) {
                    (if (this % maxPacketSize == 0) this / maxPacketSize
                    else this / maxPacketSize + 1)
                },
                reverse = reverse,
                ext,
            )
        ).let {
            if (it) {
                // Chunks are queued in reverse for reverse pieces, matching the receiver's
                // remaining + 1 numbering.
                var chunks: List<ByteBuffer> = PieceUtils.splitIntoChunks(buffer)
                if (reverse) {
                    chunks = chunks.asReversed()
                }
                chunks.forEach { chunk ->
                    enqueueData(chunk)
                }
                // The upload is marked complete once its chunks are queued, not when they are
                // sent. The timestamp is later used by onPieceAck for the ack rate.
                onUploadComplete()
                uploadCompleteTime = System.currentTimeMillis()
            }
        }
    }

    fun sendPiece(pieceMsg: PieceMsg): Boolean {
        // A header is sent only while a REQUEST is being served. Any data left in the queue from
        // an earlier piece is discarded first.
        if (!uploading) {
            Logger.warn("not uploading, cancel send buffer")
            return false
        }
        sendQueue.clear()
        bufferedBytes = 0
        val msg = mutableMapOf<String, Any>(
            "event" to "PIECE",
            "attachments" to pieceMsg.attachments,
            "seg_id" to pieceMsg.segId,
            "sn" to pieceMsg.sn,
        )
        if (pieceMsg.sn >= 0) {
            msg["level"] = pieceMsg.level
        }
        msg["size"] = pieceMsg.dataSize
        msg["reverse"] = pieceMsg.reverse
        pieceMsg.ext?.let {
            val ext = mutableMapOf<String, Any>(
                "from" to it.from,
                "incompletes" to it.incompletes,
            )
            it.hash?.let { hash ->
                ext["hash"] = hash
            }
            msg["ext"] = ext
        }
        return sendJson(msg)
    }

    fun enqueueData(data: Any) {
        // Data is dropped silently when the channel is down. Otherwise a drain starts only if none
        // is running.
        if (!peerChannel.connected) {
            return
        }
        sendQueue.offer(data)
        if (!sending) {
            sendNextData()
        }
    }

    /**
     * Example: the ack arrives 100 ms after the upload completed, giving a span of 200; with size
     * 640000, ackRate becomes 3200. The scheduler hears of the ack only if bytes were handed out
     * for this upload.
     */
    private fun onPieceAck(segId: String, size: Int, miss: Int) {
        if (uploadCompleteTime != 0L) {
            // The rate uses twice the span between upload completion and this ack. A zero span
            // leaves ackRate unchanged.
            val duration = (System.currentTimeMillis() - uploadCompleteTime).toInt() * 2
            if (duration != 0) {
                ackRate = size / duration
            }
            uploadCompleteTime = 0L
        }
        if (miss > 0) {
            Logger.warn("peer $remotePeerId miss $miss")
        }
        if (bufferedBytes > 0) {
            msgListener?.onDataChannelPieceAck(this, segId, size, ackRate)
        }
    }
}
