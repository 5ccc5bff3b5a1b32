/*
 * Coordinates peer-to-peer segment downloads as an abstract base. Subclasses supply initialize and
 * the peer and segment bookkeeping, while this class holds the peer registry, a segment cache, a
 * single-thread executor and kilobyte counters. Construction builds the cache from the config and
 * then calls initialize. Data-channel callbacks update counters or drop segments, and every
 * listener notification is posted to the shared main-thread handler. notifySynthesizer places an
 * idle peer in the primary or secondary slot of a synthesizer and sends it the request. destroy is
 * meant as the last call and stops the cache cleaner, the peers and the executor.
 */
package com.alravo.core.p2p

import android.os.Handler
import android.os.Looper
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.alravo.core.logger.Logger
import com.alravo.core.logger.P2PLogger
import com.alravo.core.segment.SegmentBase
import com.alravo.core.segment.SegmentCache
import com.alravo.core.segment.SegmentState
import com.alravo.core.tracking.StreamingType
import com.alravo.core.tracking.TrackerClient
import com.alravo.core.tracking.TrafficStats
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Abstract base class for P2P download scheduling and peer coordination.
 * 
 * Manages active peer connections, segment caching and traffic statistics.
 */
abstract class BtScheduler(
    val config: P2pConfig,
    open var statisticsListener: P2pStatisticsListener?,
    val isSeedOnly: Boolean,
    cacheDir: File?
) : DataChannelMsgListener {

    @Volatile
    lateinit var segmentCache: SegmentCache
    /**
     * Runs one task at a time in submission order, so cache cleaning and other background work
     * never overlap; destroy shuts it down.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    var startTime = System.currentTimeMillis()
    abstract fun initialize()
    val ready = true
    /**
     * These three counters hold whole kilobytes, fed by addDownloaded, addUploaded and
     * addHttpDownloaded.
     */
    val downloadedKb = AtomicInteger()
    val uploadedKb = AtomicInteger()
    val httpDownloadedKb = AtomicInteger()
    val segmentRequests = AtomicInteger()
    val trafficStats = TrafficStats()

    @Volatile
    var playingSn = 0L
    val synthesizers = RequestingMap()
    val segmentBuilders = RequestingMap()
    val peerMap = PeerRegistry()
    /**
     * Read live from the registry, so it changes as peers are added or removed.
     */
    val peerCount: Int get() = peerMap.peers.size

    val lock = Any()
    /**
     * Fixed once at construction from TrackerClient.lastTimestamp plus 1500.
     */
    var deadlineTime = TrackerClient.lastTimestamp + 1500
    val bandwidthMonitor = BandwidthMonitor()
    abstract fun streamingType(): StreamingType

    /** Buffered duration reported by the player, or -1 if it is not available in time. */
    val bufferedDuration: Long get(){
        // The player is queried on the main looper and the caller waits at most 100 ms. A timeout,
        // a null result (the !! throws) or any other exception gives -1. Called on the main thread
        // itself, the posted task cannot run while get blocks, so the result is -1.
        val future = FutureTask<Long?>{ config.playerInteractor.onBufferedDuration(); }
        mainHandler.post(future)
        return try {
            val result = future.get(100, TimeUnit.MILLISECONDS)!!
            return result.toLong()
        } catch (e: Exception) {
            Logger.warn(e.stackTraceToString())
            return -1L
        }
    }
    
    /** Returns true if there are idle peers available for downloading. */
    fun hasIdlePeers(): Boolean {
        val readyPeerCount = peerMap.readyPeers.size
        val count = peerCount
        Logger.info("peers: $count idle peers: $readyPeerCount")
        // Diagnostics are logged only when some peers are busy; the result depends solely on
        // whether any ready peer exists.
        if (readyPeerCount < count) {
            Logger.warn("downloading: ${count - readyPeerCount} choked: ${peerMap.peers.values.filter { it.choked }.size}")
            for (entry in peerMap.peers.values) {
                if (!entry.isAvailable && P2PLogger.isDebugEnabled()) {
                    Logger.debug("${entry.remotePeerId} peer connect ${entry.connected} sn ${entry.currentPiece.sn} packets ${entry.currentPiece.attachments - entry.remainingPackets} total ${entry.currentPiece.attachments}")
                }
            }
        }
        return readyPeerCount > 0
    }

    @Volatile
    var currentSegment: SegmentBase? = null
    var retryCount = 0

    /** How many sns a prefetch scan may look at, and how far ahead of the playing sn it starts. */
    var prefetchScanLimit = 0
    var prefetchAhead = 0

    /** Prefetch requests sent by the last scan; it sets the delay of the next one. */
    @Volatile
    var pendingRequests = 0
    abstract fun onPeerSegments(peer: DataChannelPeer, segments: JsonArray)
    /**
     * Registers the peer under its remote id, replacing any peer already stored under that id, and
     * routes its channel messages to this scheduler.
     */
    open fun addPeer(peer: DataChannelPeer, metadata: JsonObject) {
        val peerId = peer.remotePeerId
        peerMap.peers[peerId] = peer
        peer.msgListener = this
        notifyPeersChanged()
        Logger.info("add peer ${peer.remotePeerId}, now has $peerCount peers")
    }

    abstract fun findSegment(segment: SegmentBase): SegmentBase?

    fun notifyPeersChanged() {
        // Copies the ids now, so the listener gets the set as it was at this call even though it
        // runs later on the main thread.
        val peerIds = ArrayList<String>(peerMap.peers.keys)
        statisticsListener?.apply {
            mainHandler.post {
                onPeers(peerIds)
            }
        }
    }

    abstract fun removePeer(peer: DataChannelPeer)

    @Volatile
    var destroyed = false
    open fun destroy() {
        Logger.info("destroy BtScheduler")
        // Set first so the periodic cache-clean runnable stops re-posting itself.
        destroyed = true
        for (entry in peerMap.peers.entries){
            with(entry.value){
                connected = false
                // Each peer's pending timeout is removed and its listeners cleared, so no peer
                // callback reaches this scheduler after destroy.
                PieceUtils.mainHandler.removeCallbacks(timeoutTask)
                peerListener = null
                msgListener = null
            }
        }
        peerMap.peers.clear()
        notifyPeersChanged()
        segmentCache.clear()
        // mainHandler belongs to the companion object, so this drops every pending post on it,
        // including the cache-clean runnable.
        mainHandler.removeCallbacksAndMessages(null)
        statisticsListener = null
        // Synthesizers still pending are destroyed too, so none keeps its worker past the scheduler.
        synthesizers.destroyers.keys.forEach(synthesizers::destroyByKey)
        // Already queued tasks may still finish, but no new ones are accepted.
        executor.shutdown()
    }

    override fun onDataChannelDisconnect(peer: DataChannelPeer) {
        removeSegment(peer.remotePeerId)

        // The disconnected peer is also sent a close only when four or more peers are still
        // registered.
        if (peerCount >= 4) {
            Logger.warn("close disconnected peer ${peer.remotePeerId}")
            peer.sendClose(false)
        }
    }

    fun addUploaded(uploaded: Int, speed: Int) {
        if (uploaded > 0) {
            // Whole kilobytes only: a 1000-byte upload adds 0 but still posts a callback.
            val kbUploaded = uploaded / 1024
            trafficStats.p2pUploaded += kbUploaded
            uploadedKb.addAndGet(kbUploaded)
            statisticsListener?.let { l ->
                mainHandler.post {
                    l.onP2pUploaded(kbUploaded, speed)
                }
            }
        }
    }

    abstract fun removeSegment(peerId: String)

    override fun onDataChannelPieceAbort(
        peer: DataChannelPeer,
        sn: Long,
        segId: String,
        level: Int,
        reason: String?
    ) {
        Logger.warn("peer ${peer.remotePeerId} download aborted, reason $reason")
        removeSegment(peer.remotePeerId)
        // Seed-only schedulers re-run peer handling with a null map after an abort.
        if (isSeedOnly) {
            onPeersChanged(null)
        }
    }

    abstract fun onPeersChanged(peers: Map<String, DataChannelPeer>?)

    fun addDownloaded(bytes: Int, speed: Int) {
        if (bytes > 0) {
            // Whole KB only: 5000 bytes give 4.
            val flow = bytes / 1024
            downloadedKb.addAndGet(flow)
            trafficStats.p2pDownloaded += flow
            statisticsListener?.let { l ->
                mainHandler.post {
                    l.onP2pDownloaded(flow, speed)
                }
            }
        }
    }

    fun addHttpDownloaded(bytes: Int) {
        if (bytes > 0) {
            val flow = bytes / 1024
            trafficStats.httpDownloaded += flow
            httpDownloadedKb.addAndGet(flow)
            statisticsListener?.let { l ->
                mainHandler.post {
                    l.onHttpDownloaded(bytes / 1024)
                }
            }
        }
    }

    override fun onDataChannelPieceAck(
        peer: DataChannelPeer,
        segId: String,
        size: Int,
        rate: Int
    ) {
        if (size > 0) {
            addUploaded(size, rate)
            Logger.info("Uploaded seg $segId size $size to ${peer.remotePeerId}")
        }
    }

    /**
     * Every 20 s the runnable queues maybeClean on the executor and re-posts itself until
     * destroyed is set.
     */
    init {
        val clearCache = object : Runnable {
            override fun run() {
                executor.execute {
                    segmentCache.maybeClean()
                }
                if (!destroyed) {
                    mainHandler.postDelayed(this, 20000)
                }
            }
        }
        
        var diskCacheLimit = config.diskCacheLimit
        // Seed-only schedulers get no periodic cleaning and a disk cache limit of 0.
        if (!isSeedOnly){
            mainHandler.postDelayed(clearCache, 20000)
        } else {
            diskCacheLimit = 0
        }
        
        var memoryCacheCountLimit = config.memoryCacheCountLimit
        // A set-top box that is not seed-only keeps at most 3 segments in memory, whatever the
        // config says.
        if (config.isSetTopBox && !isSeedOnly){
            memoryCacheCountLimit = 3
        }
        
        if (P2PLogger.isDebugEnabled()){
            Logger.debug("scheduler cacheDir: ${cacheDir?.absolutePath}")
        }
        
        segmentCache = SegmentCache(
            memoryCacheCountLimit,
            diskCacheLimit,
            cacheDir
        )
        
        // Runs inside the base constructor, before any subclass property initializers, so
        // overrides must not depend on subclass fields.
        initialize()
    }

    companion object {
        val mainHandler = Handler(Looper.getMainLooper())
        /**
         * Returns true when nothing more is needed from this peer: both slots filled, fallback
         * started, synthesizer finished, or a request just sent. Returns false on a segId mismatch
         * (a null id on either side skips the check), when the peer is already downloading, or
         * when no slot accepts it. The primary slot takes PARTIAL_FORWARD or COMPLETE peers and
         * sends the request with its last flag false; the secondary slot takes PARTIAL_REVERSE or
         * COMPLETE and sends it with true.
         */
        fun notifySynthesizer(synthesizer: Synthesizer, peer: DataChannelPeer, segId: String?, sn: Long, level: Int, size: Int?, state: SegmentState): Boolean {
            val synthesizerSegId = synthesizer.getSegId()
            if (segId != null && synthesizerSegId != null && segId != synthesizerSegId) {
                Logger.warn("notifySynthesizer segId $segId not match $synthesizerSegId")
                return false
            }

            if (synthesizer.hasBothPeers()) {
                return true
            }

            if (synthesizer.fallbackStarted || synthesizer.finished) {
                Logger.info("almost deadline or speed ok, ignored")
                return true
            }

            if (peer.downloading) {
                return false
            }

            if (synthesizer.hasNoPeers()) {
                // With no peers yet, a COMPLETE peer and forwardOffset 0 go to the secondary slot;
                // if setSecondaryPeer refuses, the call returns false without trying the primary
                // slot. A PARTIAL_FORWARD peer skips this branch and is tried as primary, provided
                // reverseOffset is below the attachment count.
                if (synthesizer.forwardOffset >= 0
                    && (state == SegmentState.PARTIAL_REVERSE || state == SegmentState.COMPLETE)) {
                    if (synthesizer.setSecondaryPeer(peer, size)) {
                        peer.sendRequest(segId, sn, level, true, true)
                        return true
                    }
                } else if (synthesizer.reverseOffset < synthesizer.currentMsg.attachments
                    && (state == SegmentState.PARTIAL_FORWARD || state == SegmentState.COMPLETE)
                    && synthesizer.setPrimaryPeer(peer, size)) {
                    peer.sendRequest(segId, sn, level, true, false)
                    return true
                }
            } else if (!synthesizer.hasPrimaryPeer()
                && (state == SegmentState.PARTIAL_FORWARD || state == SegmentState.COMPLETE)) {
                if (synthesizer.setPrimaryPeer(peer, size)) {
                    peer.sendRequest(segId, sn, level, true, false)
                    return true
                }
            } else if (!synthesizer.hasSecondaryPeer()
                && (state == SegmentState.PARTIAL_REVERSE || state == SegmentState.COMPLETE)
                && synthesizer.setSecondaryPeer(peer, size)) {
                peer.sendRequest(segId, sn, level, true, true)
                return true
            }

            return false
        }
    }
}
