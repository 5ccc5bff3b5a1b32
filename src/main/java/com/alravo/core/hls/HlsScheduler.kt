/*
 * Schedules HLS segment loading across a peer-to-peer swarm and prefetches segments ahead of the
 * playback position, choosing for each player request between the local cache, peers and HTTP.
 * findSegment registers a waiter in SegmentWaitRegistry, starts one load path (cache,
 * loadWithNoPrefetch, loadWithPeers, loadWithLowBuffer or loadFromHttp), and then blocks until a
 * segment is delivered or config.downloadTimeout elapses. The data channel callbacks keep each
 * peer's segment map and the shared segmentCounts availability table in step, and they feed pieces
 * into Synthesizer objects keyed by sn and level. When a synthesizer produces output, the segment
 * is delivered to the waiter and stored in the segment cache. onPeersChanged uses segmentCounts
 * and the ready peers to start prefetch synthesizers, and it stands aside while urgentLoading is
 * set outside seed-only mode.
 */
package com.alravo.core.hls

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.alravo.core.abs.TimedPayload
import com.alravo.core.dash.ExceptionFormatter
import com.alravo.core.dash.ExceptionPrinter
import com.alravo.core.download.SegmentWaitRegistry
import com.alravo.core.logger.Logger
import com.alravo.core.logger.P2PLogger
import com.alravo.core.p2p.BtScheduler
import com.alravo.core.p2p.DataChannelPeer
import com.alravo.core.p2p.P2pConfig
import com.alravo.core.p2p.P2pStatisticsListener
import com.alravo.core.p2p.PieceMsg
import com.alravo.core.p2p.PieceMsgExt
import com.alravo.core.p2p.Synthesizer
import com.alravo.core.p2p.SynthesizerExtra
import com.alravo.core.p2p.SynthesizerListener
import com.alravo.core.p2p.TargetPeers
import com.alravo.core.p2p.TransferStats
import com.alravo.core.p2p.PieceUtils
import com.alravo.core.segment.HlsSegment
import com.alravo.core.segment.SegmentBase
import com.alravo.core.segment.SegmentBuilder
import com.alravo.core.segment.SegmentKeys
import com.alravo.core.segment.SegmentState
import com.alravo.core.segment.HttpSegmentLoader
import com.alravo.core.tracking.StreamingType
import com.alravo.core.tracking.TrackerClient
import com.alravo.core.utils.BufferedPredictor
import com.alravo.core.utils.bufferedDuration
import com.alravo.core.utils.lastUpdate
import com.alravo.core.utils.JsonFields
import java.io.File
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap

/**
 * Extends BtScheduler with HLS-specific peer bookkeeping, and also receives the results of the
 * synthesizers it creates, which report back through the SynthesizerListener callbacks.
 */
class HlsScheduler(
    config: P2pConfig,
    listener: P2pStatisticsListener?,
    seedOnly: Boolean,
    cacheDir: File?,
) : BtScheduler(config, listener, seedOnly, cacheDir), SynthesizerListener {
    /**
     * Holds the latest playlist payload per URL, with its sequence number as the timestamp. It is
     * written by broadcastPlaylist and by findNewerPlaylist when a peer offers a newer copy.
     */
    val playlistCache = hashMapOf<String, TimedPayload>()
    /**
     * Per level, maps an sn to the number of peers known to announce it. Counts are raised by
     * onDataChannelHave and addPeer only for segments this node does not hold itself. They are
     * lowered on lost and not-found messages and when a peer is removed.
     */
    val segmentCounts = SegmentCountMap()
    /**
     * This node's own segment state map. Prefetch skips any sn found here, and counting, byte
     * statistics and have-announcements all consult it.
     */
    val bitsetManager = SegmentStateMap(seedOnly, null)

    /**
     * Outside seed-only mode, this is copied from TrackerClient in init. onPeersChanged never
     * scans past it, and once playingSn reaches it the scan jumps to prefetchEndSn instead.
     */
    var prefetchStartSn = -1L

    /**
     * A value of -1 means unset. When it is positive, non-seed prefetch passes are skipped while
     * playingSn is within 30 of it, and notifyAllPeers sends it as lastSn with complete
     * announcements in seed-only mode.
     */
    var lastPrefetchSn = -1L

    /**
     * Maps an sn to the segId cached for it. It lets onDataChannelRequest resolve requests that
     * arrive without a segId, and is cleared for an sn when a request for it cannot be served.
     */
    val snToSegId = ConcurrentHashMap<Long, String>()

    /**
     * Start of the prefetch scan once playback has reached prefetchStartSn, outside seed-only
     * mode.
     */
    var prefetchEndSn = 0L

    /**
     * In seed-only mode, a prefetch pass scans at most 2 candidate sns. In other modes it scans up
     * to 150, and the prefetch window bounds are taken from TrackerClient.
     */
    init {
        if (seedOnly) {
            prefetchScanLimit = 2
            prefetchAhead = 1
        } else {
            prefetchScanLimit = 150
            prefetchAhead = 1
            prefetchStartSn = TrackerClient.prefetchStartSn
            prefetchEndSn = TrackerClient.prefetchEndSn
        }
    }

    /**
     * Unregisters a peer and withdraws its segment availability.
     */
    override fun removePeer(peer: DataChannelPeer) {
        // This must run before the peer is removed from peerMap, because removeSegment looks the
        // peer up there and returns early if it is missing.
        removeSegment(peer.remotePeerId)

        peerMap.peers.remove(peer.remotePeerId)
        notifyPeersChanged()

        // Decrease the availability counts by the peer's segments
        val peerBitset = (peer as HlsPeer).segmentMap
        // Only segments in the peer's completed snapshot are withdrawn here; if the peer has no
        // segment map, nothing is decremented.
        peerBitset?.completedSnapshot()?.forEach { (level, sns) ->
            sns.forEach { sn ->
                segmentCounts.decrement(sn.toLong(), level)
            }
        }
    }

    /**
     * Try to load a segment from the peers that have it, otherwise load it over HTTP.
     *
     * @param sn Segment sequence number
     * @param level Quality level
     * @param segId Segment unique ID
     * @param segment Segment base object
     * @param remainLoadTime Remaining time until deadline
     * @param syntheticKey Key for synthesizer lookup
     */
    fun loadWithNoPrefetch(
        sn: Long,
        level: Int,
        segId: String,
        segment: SegmentBase,
        remainLoadTime: Long,
        syntheticKey: String,
    ) {
        // The peer path is taken only when an idle peer exists and at least one peer has announced
        // this sn at this level. Otherwise the empty TargetPeers sends the load straight to HTTP.
        Logger.info("loadWithNoPrefetch $level-$sn loadTimeout $remainLoadTime")

        val targetPeers =
            if (hasIdlePeers() && segmentCounts.forLevel(level).containsKey(sn)) {
                val peers = peerMap.getReadyPeers().toMutableList()
                // Ready peers are sorted by their own ordering before selection, so the selector
                // sees them in ranked order.
                peers.sort()
                PeerSelector.selectPeers(peers, sn, level, segId, false)
            } else {
                TargetPeers(null, null)
            }

        if (targetPeers.isEmpty()) {
            loadFromHttp(segment)
        } else {
            loadWithPeers(
                sn,
                level,
                segId,
                segment,
                targetPeers,
                remainLoadTime,
                syntheticKey,
            )
        }
    }

    /**
     * Runs the cache copy on the executor, so findSegment can reach its await call while the
     * delivery is still pending.
     */
    fun loadFromCache(segment: SegmentBase) {
        Logger.info("hit cache " + segment.segId)
        executor.execute { loadSegmentFromCache(segment) }
    }

    private fun loadSegmentFromCache(segment: SegmentBase) {
        // Copies hash and buffer from the cached entry into the request's segment object. If the
        // entry or its buffer is missing, the segment is still delivered, just without a buffer.
        val segBuf = segmentCache.getSegment(segment.segId)
        if (null != segBuf?.buffer) {
            segment.hash = segBuf.hash
            segment.buffer = segBuf.buffer
        } else {
            Logger.warn("loadSegmentFromCache buffer is null")
        }
        // Delivery happens after a fixed 100 ms pause on the executor thread. If that pause is
        // interrupted, the stack trace is printed and delivery still proceeds.
        try {
            Thread.sleep(100)
        } catch (ex: InterruptedException) {
            ex.printStackTrace()
        }
        // Hand the segment to the waiting loader
        SegmentWaitRegistry.deliver(segment.segId, segment)
    }

    override fun streamingType(): StreamingType = StreamingType.HLS

    /**
     * Attaches a CacheObserver that is bound to this scheduler to the segment cache.
     */
    override fun initialize() {
        segmentCache.observer = CacheObserver(this)
    }

    /**
     * Logs a failed data channel download.
     */
    override fun onDataChannelDownloadError(
        peer: DataChannelPeer,
        errorType: String?,
        sn: Long,
        level: Int
    ) {
        // This only logs the error: the peer's segment map, the counts and any synthesizer are
        // left unchanged.
        Logger.warn(
            "datachannel download error " + sn +
                    " from " + peer.remotePeerId
        )
    }

    /**
     * Records a peer's announcement that it holds all or part of a segment, updates availability
     * counts, and may hand the peer to a synthesizer already waiting on that segment.
     */
    override fun onDataChannelHave(
        peer: DataChannelPeer,
        sn: Long,
        segId: String,
        level: Int,
        size: Int,
        reverse: Boolean,
        isComplete: Boolean,
        currLostSN: Long
    ) {
        peer as HlsPeer
        val peerId = peer.remotePeerId
        if (P2PLogger.isDebugEnabled()) {
            Logger.debug("dc $peerId have $sn level $level complete $isComplete size $size currLostSN $currLostSN")
        }

        // reverse takes precedence over isComplete: a message flagged with both is recorded as
        // PARTIAL_REVERSE.
        val partInfo =
            if (reverse) {
                SegmentState.PARTIAL_REVERSE
            } else if (isComplete) {
                SegmentState.COMPLETE
            } else {
                SegmentState.PARTIAL_FORWARD
            }

        // A peer that already announced this segment (e.g. partial, now complete) is counted once.
        val known = HlsPeer.hasSegment(peer, sn, level)
        // The state is stored even when the peer already had an entry, so a partial entry is
        // upgraded in place when a complete announcement follows.
        peer.putSegment(sn, level, segId, partInfo, size)

        // In seed-only mode, when the peer reports a higher lost sn than before, every sn at or
        // below it is dropped from the peer's map for this level. For example, with currLostSN 50
        // the entries 48 to 50 go and 51 stays. The recorded lost sn only ever moves forward.
        if (isSeedOnly && currLostSN > peer.lastLostSn) {
            val peerBitset = peer.segmentMap
            peerBitset?.levelMap(level)?.keys?.retainAll { key -> key > currLostSN }
            peer.lastLostSn = currLostSN
        }

        // Update counts map only if we don't have it
        if (!known && !SegmentStateMap.hasSegment(bitsetManager, sn, level)) {
            // The first announcement of an sn sets its count to 1, and each later new announcer
            // adds 1.
            val countsForLevel = segmentCounts.forLevel(level)
            if (!countsForLevel.containsKey(sn)) {
                countsForLevel[sn] = 1
            } else {
                countsForLevel[sn]?.let { countsForLevel[sn] = it + 1 }
            }
        }

        // Only available peers are offered to a synthesizer. This is done under the scheduler's
        // lock, and a synthesizer already marked finished is skipped.
        if (peer.isAvailable) {
            synchronized(this) {
                val syntheticKey = SegmentKeys.formatKey(sn, level)
                val syn = synthesizers.getDestroyer(syntheticKey) as Synthesizer?
                if (syn != null && !syn.finished) {
                    notifySynthesizer(
                        syn,
                        peer,
                        segId,
                        sn,
                        level,
                        size,
                        partInfo
                    )
                }
            }
            // A seed-only node immediately runs a prefetch pass once an available peer announces
            // something.
            if (isSeedOnly) {
                onPeersChanged(null)
                return
            }
        }
    }

    /**
     * Handles a peer's report that it no longer holds a segment.
     */
    override fun onDataChannelLost(
        peer: DataChannelPeer,
        sn: Long,
        segId: String?,
        level: Int
    ) {
        val peerId = peer.remotePeerId
        if (P2PLogger.isDebugEnabled()) {
            Logger.debug("dc $peerId lost $sn")
        }
        peer as HlsPeer
        // The count is decremented only when the peer's map actually held the entry, so repeated
        // lost messages for the same sn subtract only once.
        if (HlsPeer.hasSegment(peer, sn, level)) {
            peer.removeSegment(sn, level)
            segmentCounts.decrement(sn, level)
        }
    }

    /**
     * Routes an incoming piece to the synthesizer for its sn and level. A piece with no matching
     * synthesizer is dropped.
     */
    @Suppress("EmptyCatchBlock", "TooGenericExceptionCaught")
    override fun onDataChannelPiece(
        peer: DataChannelPeer,
        msg: PieceMsg
    ) {
        if (P2PLogger.isDebugEnabled()) {
            Logger.debug("receive piece ${msg.sn} from ${peer.remotePeerId} size ${msg.dataSize} source: ${msg.ext?.from} incompletes: ${msg.ext?.incompletes} hash ${msg.ext?.hash}")
        }
        val syntheticKey = SegmentKeys.formatKey(msg.sn, msg.level)
        val hasSyn =
            synchronized(synthesizers) {
                synthesizers.hasDestroyer(
                    syntheticKey,
                )
            }
        if (hasSyn) {
            val synthesizer = synthesizers.getDestroyer(syntheticKey) as Synthesizer?
            synthesizer?.onPiece(peer, msg)
            // After the synthesizer takes the piece, this node announces to the other peers that
            // it now holds the segment partially, in the same direction as the piece.
            notifyAllPeers(
                msg.sn,
                msg.segId,
                msg.level,
                msg.dataSize,
                if (msg.reverse) SegmentState.PARTIAL_REVERSE else SegmentState.PARTIAL_FORWARD,
            )
        }
    }

    /**
     * Detaches the cancelling peer's stream listener from both the segment builder and the
     * synthesizer for the key. Any exception is logged and not rethrown.
     */
    @Suppress("EmptyCatchBlock", "TooGenericExceptionCaught")
    override fun onDataChannelPieceCancel(
        peer: DataChannelPeer,
        segId: String?,
        sn: Long,
        level: Int
    ) {
        try {
            val syntheticKey = SegmentKeys.formatKey(sn, level)
            (segmentBuilders.getDestroyer(syntheticKey) as SegmentBuilder?)?.removeStreamListener(
                peer.remotePeerId
            )
            val syn =
                synchronized(synthesizers) {
                    synthesizers.destroyers[syntheticKey]
                } as Synthesizer?
            syn?.removeStreamListener(peer.remotePeerId)
        } catch (e: Exception) {
            val err = ExceptionPrinter.stackTraceWriter(e)
            Logger.error(ExceptionFormatter.format(err, e))
        }
    }

    /**
     * Handles a peer's reply that it cannot serve a requested segment.
     */
    override fun onDataChannelPieceNotFound(
        peer: DataChannelPeer,
        segId: String?,
        sn: Long,
        level: Int
    ) {
        Logger.info("piece %d not found", sn)
        // The peer's entry and its contribution to segmentCounts are withdrawn before the choke
        // state is rechecked.
        val syntheticKey = SegmentKeys.formatKey(sn, level)
        (peer as HlsPeer).removeSegment(sn, level)
        segmentCounts.decrement(sn, level)

        peer.checkChoke(true)
        val hasSyn =
            synchronized(synthesizers) {
                synthesizers.hasDestroyer(
                    syntheticKey,
                )
            }
        // The synthesizer drops the peer only if it still exists, is not destroyed, and has this
        // peer as an active source.
        if (hasSyn) {
            val synthesizer = synthesizers.getDestroyer(syntheticKey) as Synthesizer?
            if (synthesizer != null && !synthesizer.destroyed && synthesizer.isActivePeer(peer)) {
                synthesizer.removePeer(peer, false)
            }
        }
    }

    /**
     * Serves a peer's request. It uses a cached segment first, then a segment builder in progress
     * for forward requests, then a running synthesizer, and otherwise replies not found.
     */
    override fun onDataChannelRequest(
        peer: DataChannelPeer,
        segId: String?,
        sn: Long,
        level: Int,
        urgent: Boolean,
        reverse: Boolean
    ) {
        if (P2PLogger.isDebugEnabled()) {
            Logger.debug("onDataChannelRequest $sn from ${peer.remotePeerId}")
        }
        // A request that carries no segId falls back to the segId last cached for the sn.
        val inputSegId = segId ?: snToSegId[sn]
        var curSegment: SegmentBase? =
            if (inputSegId == null) {
                null
            } else {
                segmentCache.getSegment(inputSegId)
            }
        val syntheticKey = SegmentKeys.formatKey(sn, level)

        val builder = segmentBuilders.getDestroyer(syntheticKey) as SegmentBuilder?
        val syn = synthesizers.getDestroyer(syntheticKey) as Synthesizer?
        var hasSyn = false
        // A synthesizer counts as usable only once it has started, by receiving its first piece or
        // falling back, and its current message already has attachments to stream.
        if (syn != null) {
            hasSyn =
                (syn.firstPieceTime > 0 || syn.fallbackStarted) && syn.currentMsg.attachments > 0
        }

        // In seed-only mode, an expired cached segment is treated as absent, so the request falls
        // through to the builder, synthesizer or not-found branches.
        if (isSeedOnly) { // check valid
            val targetSeg = curSegment

            if (targetSeg != null && targetSeg.isExpired()) {
                val duration = System.currentTimeMillis() - targetSeg.timestamp
                Logger.error("onDataChannelRequest seg $inputSegId is expired for $duration")
                curSegment = null
            }
        }
        // A cached segment is served only when its level matches the requested level. A different
        // level at the same segId falls through to the other branches.
        if (curSegment != null && curSegment.level == level) {
            // seg in native buffer
            Logger.info("found seg $level-$sn from bufMgr, fromDisk ${curSegment.fromDisk} hash ${curSegment.hash}")
            var from = if (curSegment.fromDisk) "native_Disk" else "native_Cache"

            // Each hop appends its local source tag to the provenance string until that string
            // reaches 2500 characters. From then on, the string is forwarded unchanged, so it
            // stops growing.
            if (null != curSegment.ext) {
                from =
                    if (curSegment.ext!!.from.length < 2500) {
                        curSegment.ext!!.from + "-$from"
                    } else {
                        curSegment.ext!!.from
                    }
            }
            if (null != curSegment.buffer) {
                peer.sendPieceData(
                    curSegment.buffer!!,
                    curSegment.segId, curSegment.sn, curSegment.level, reverse,
                    PieceMsgExt(
                        from,
                        curSegment.hash,
                        2,
                    ),
                )
            }
        } else {
            if (!reverse && builder != null) {
                // The builder is locked so its piece message and listener list stay consistent
                // while the requesting peer is attached.
                synchronized(builder) {
                    Logger.info("peer request $sn wait from builder, sent ${builder.sentPieces.size}")

                    // check duplicate
                    if (peer.sendPiece(builder.pieceMsg)) {
                        // A listener is registered only when sendPiece returns true for the
                        // builder's message. The listener then streams the pieces that arrive
                        // later.
                        val targetPieces = builder.pieceMsg
                        val streamListener =
                            PeerStreamListener(peer, sn, level, targetPieces)
                        builder.addStreamListener(false, streamListener)
                    }
                }
            } else if (!hasSyn || syn == null) {
                // seg abort
                bitsetManager.levelMap(level).remove(sn)
                // When there is nothing to serve, this node's own state for the sn is forgotten
                // and the requester is told the piece is not found, so it can look elsewhere.
                snToSegId.remove(sn)

                peer.sendPieceNotFound(inputSegId, sn, level)
            } else {
                // Builds a message in the requested direction. If sending it succeeds, later
                // pieces reach the peer through the registered listener.
                val targetPieces = syn.buildMessage(reverse)
                // check duplicate
                if (peer.sendPiece(targetPieces)) {
                    val streamListener = PeerStreamListener(peer, sn, level, targetPieces)
                    syn.addStreamListener(reverse, streamListener)
                }
            }
        }
    }

    /**
     * Handles a synthesizer that stopped with only part of a segment.
     */
    override fun onSynthesizerAbort(pieceMsg: PieceMsg) {
        Logger.warn("syn abort with partial buffer")
        // A synthesizer is discarded only when its sn is not ahead of the playing position. One
        // that is still ahead stays registered for findSegment to reuse.
        if (pieceMsg.sn <= playingSn) {
            synthesizers.destroyByKey(SegmentKeys.formatKey(pieceMsg.sn, pieceMsg.level))
        }
        if (isSeedOnly) {
            onPeersChanged(null)
        }
    }

    /**
     * Discards the failed synthesizer and retries over HTTP only when the failed segment is the
     * one findSegment is currently waiting for.
     */
    override fun onSynthesizerError(pieceMsg: PieceMsg, segment: SegmentBase?) {
        synthesizers.destroyByKey(SegmentKeys.formatKey(pieceMsg.sn, pieceMsg.level))
        segment?.let {
            Logger.warn("onSynthesizerError sn ${segment.sn}")
            if (currentSegment?.segId == segment.segId) {
                loadFromHttp(segment)
            }
        }
        if (isSeedOnly) {
            onPeersChanged(null)
        }
    }

    /**
     * Receives a finished segment from a synthesizer, delivers it, records traffic statistics, and
     * caches it.
     */
    override fun onSynthesizerOutput(
        segment: SegmentBase,
        info: TransferStats
    ) {
        val speed = info.speed; val loadTime = info.time; val httpDownloaded = info.httpBytes; val p2pDownloaded = info.p2pBytes

        // retryCount goes up whenever HTTP bytes were needed and goes down by one after a pure P2P
        // result, never below zero.
        if (httpDownloaded > 0) {
            retryCount++
        } else if (retryCount > 0) {
            retryCount--
        }
        val sn = segment.sn
        val level = segment.level
        val segId = segment.segId
        Logger.info("onSynthesizerOutput sn $sn http $httpDownloaded p2p $p2pDownloaded time $loadTime")

        val buffer = segment.buffer!!
        segment.contentType = HlsSegment.defaultContentType

        // The waiting findSegment is released before any bookkeeping, so the statistics and
        // caching below do not delay playback.
        SegmentWaitRegistry.deliver(segId, segment)

        // P2P bytes are credited only for a segment this node did not already hold, while HTTP
        // bytes are always added.
        if (!SegmentStateMap.hasSegment(bitsetManager, sn, level)) {
            addDownloaded(p2pDownloaded, speed)
        }
        addHttpDownloaded(httpDownloaded)
        // A segment is cached and mapped from its sn only once, and the cache insert runs under
        // the shared lock.
        if (!segmentCache.contains(segId)) {
            snToSegId[sn] = segId
            synchronized(lock) {
                if (P2PLogger.isDebugEnabled()) {
                    Logger.debug("segment manager add seg $segId")
                }
                segmentCache.put(segId, segment)
            }
        }

        // The synthesizer is removed once its output is handed over, so a later request for the
        // same key starts fresh.
        synthesizers.destroyByKey(SegmentKeys.formatKey(sn, level))

        if (isSeedOnly) {
            onPeersChanged(null)
        }
    }

    fun loadFromHttp(segment: SegmentBase) {
        val segId = segment.segId
        val sn = segment.sn
        val level = segment.level
        // A segment without headers is loaded with an empty header map.
        val heads = segment.headers ?: mutableMapOf()
        // The result comes back through SegmentResponseCallback, which is given the segment, this
        // scheduler and the segment's identifiers.
        HttpSegmentLoader.loadSegment(
            segment,
            heads,
            SegmentResponseCallback(
                segment,
                this,
                sn,
                level,
                segId,
            ),
            config.okHttpClient,
            ready,
            null,
        )
    }

    /**
     * Shares a playlist with peers when running in seed-only mode, and caches it locally.
     */
    fun broadcastPlaylist(
        url: String,
        data: String,
        seq: Long
    ) {
        if (!isSeedOnly) return
        // Peers whose shared copy already has an equal or higher seq are skipped. For example, if
        // a peer holds seq 10, a broadcast of seq 10 is not sent to it but seq 11 is. The peer's
        // record is updated before sending.
        if (!TrackerClient.playlistSharingDisabled) {
            Logger.info("broadcast playlist seq $seq")
            // Iterates over a copy of the peer values taken at the start of the loop.
            for (peer in ArrayList(peerMap.peers.values)) {
                val current = peer.sharedPlaylists[url]
                if (current != null && current.timestamp >= seq) {
                    continue
                }
                val msg = LinkedHashMap<String, Any>()
                msg["event"] = "PLAYLIST"
                msg["url"] = url
                msg["data"] = data
                msg["seq"] = seq
                peer.sharedPlaylists[url] = TimedPayload(seq, data)
                peer.sendJson(msg)
            }
        }
        // The local cache is updated even when sharing with peers is disabled.
        playlistCache[url] = TimedPayload(seq, data)
    }

    companion object {
        @JvmStatic
        fun findNewerPlaylist(
            scheduler: HlsScheduler,
            url: String,
            current: TimedPayload
        ): TimedPayload? {
            var found: TimedPayload? = null
            for (peer in ArrayList(scheduler.peerMap.peers.values)) {
                val currentSeq = current.timestamp

                val shared: TimedPayload? = peer.sharedPlaylists.get(url)
                if (shared != null) {
                    val sharedSeq = shared.timestamp
                    // Only a seq one or two ahead is accepted. With a current seq of 40, copies
                    // with seq 41 or 42 qualify, while 43 and anything at or below 40 are ignored.
                    if (sharedSeq > currentSeq && sharedSeq <= currentSeq + 2) {
                        found = shared
                    }
                }
                // The first peer with a qualifying copy wins, even if a later peer has a newer
                // one.
                if (found != null) {
                    break
                }
            }
            // A hit is cached as the URL's playlist and sets playlistFound on the scheduler.
            if (found != null) {
                scheduler.playlistCache[url] = found
                scheduler.playlistFound = true
            }
            return found
        }
    }

    /**
     * Set by findNewerPlaylist when a peer supplied a newer playlist.
     */
    var playlistFound = false

    /** Set while the player waits for a segment, so prefetching does not compete with it. */
    @Volatile
    var urgentLoading = false

    /**
     * Loads a segment for the player and blocks until it is delivered or config.downloadTimeout
     * passes. It returns null for a duplicate call or on timeout.
     */
    override fun findSegment(segment: SegmentBase): SegmentBase? {
        segment as HlsSegment
        startTime = System.currentTimeMillis()
        val segId = segment.segId
        val sn = segment.sn
        val level = segment.level

        // Register a one-shot waiter for this segment
        val futureWaiter = SegmentWaitRegistry.register(segId)

        // estimate load time
        val bufferTime: Long
        // The buffer estimate prefers the player's reported buffered duration. Without one,
        // BufferedPredictor's buffered value is reduced by the time since its last update and
        // padded by 1500 ms. For example, 6000 buffered and 2000 ms elapsed gives 5500.
        val bufferSize: Long
        val currentTime: Long
        val playerBufferedDuration = bufferedDuration
        if (playerBufferedDuration > 0) {
            bufferTime = playerBufferedDuration
        } else {
            val predictor = BufferedPredictor.instance
            currentTime = System.currentTimeMillis() - predictor.lastUpdate
            bufferSize = predictor.bufferedDuration - currentTime
            // A negative estimate means the predicted buffer has drained, so the predictor is
            // reset to now and zero and the load is treated as having no buffer.
            if (bufferSize < 0) {
                Logger.info("BufferedPredictor reset")
                predictor.lastUpdate = System.currentTimeMillis()
                bufferTime = 0
                predictor.bufferedDuration = 0
            } else {
                bufferTime = bufferSize + 1500
            }
        }
        Logger.info(
            "load segment bufferTime: $bufferTime playerBufferedDuration: $playerBufferedDuration",
        )

        // playingSn is updated before the duplicate check, so even a rejected duplicate
        // call moves the prefetch position.
        playingSn = sn
        // check if it's a duplicated call
        if (currentSegment?.segId == segId) {
            Logger.warn("duplicateRequest $playingSn")
            return null
        }
        // Counts only non-duplicate requests.
        segmentRequests.incrementAndGet()
        currentSegment = segment
        // The deadline is a fixed 1500 ms on top of the tracker's lastTimestamp, and it decides
        // which load path is taken below.
        deadlineTime = TrackerClient.lastTimestamp + 1500
        val syntheticKey = SegmentKeys.formatKey(sn, level)

        // A cached segment bypasses peers and HTTP completely, and its delivery comes from the
        // executor task.
        if (segmentCache.contains(segId)) {
            loadFromCache(segment)
        } else {
            // urgentLoading marks an urgent load in progress; onPeersChanged skips prefetch while it
            // is set (outside seedOnly) and it is cleared once the await finishes.
            urgentLoading = true

            // The slack is the buffer left after the tracker's lastTimestamp, and it becomes the
            // time allowed for the load.
            var slack = bufferTime - TrackerClient.lastTimestamp
            // Low buffer means HTTP or a synthesizer takeover, with the time capped at 2500. For
            // example, with bufferTime 2000 and lastTimestamp 1000, the deadline is 2500 and the
            // slack 1000, so this path runs with 1000.
            if (config.prefetchOnly || bufferTime < deadlineTime) {
                loadWithLowBuffer(
                    sn,
                    level,
                    segId,
                    segment,
                    if (slack > 2500) 2500 else slack,
                    syntheticKey,
                )
            } else {
                // A slack above config.dcDownloadTimeout is cut to that timeout. Otherwise it is
                // raised to at least 3800, so a slack of 2000 becomes 3800.
                slack =
                    if (slack > config.dcDownloadTimeout) {
                        config.dcDownloadTimeout
                    } else {
                        if (slack < 3800) 3800 else slack
                    }

                val hasSyn =
                    synchronized(synthesizers) {
                        synthesizers.hasDestroyer(
                            syntheticKey,
                        )
                    } // has prefetch task
                if (!hasSyn) {
                    loadWithNoPrefetch(sn, level, segId, segment, slack, syntheticKey)
                } else {
                    Logger.info("loadWithPrefetch $level-$sn remainLoadTime $slack")
                    val synthesizer = synthesizers.getDestroyer(syntheticKey) as Synthesizer?

                    if (synthesizer == null) {
                        loadWithNoPrefetch(sn, level, segId, segment, slack, syntheticKey)
                    } else { // load with prefetch
                        // Starts empty and is filled only when a running synthesizer has timed out
                        // and needs new sources.
                        var selected = TargetPeers(null, null)

                        val key = synthesizer.getSegId()

                        // A synthesizer created by prefetch has no segId yet, so it is accepted,
                        // as is one whose segId matches this request.
                        if (key == null || key == segId) {
                            // The synthesizer cannot finish within the slack. If it is full, it
                            // falls back to the low-buffer path; otherwise fresh peers are picked
                            // for the direction it still needs.
                            if (!synthesizer.canContinueLoading(slack)) {
                                Logger.info("syn prefetch timeout at $sn")
                                selected.prefetchTimeout = true
                                if (synthesizer.isFull()) {
                                    Logger.warn("syn is full")
                                    loadWithLowBuffer(sn, level, segId, segment, slack, syntheticKey)
                                } else {
                                    val peers = peerMap.getReadyPeers().toMutableList()
                                    peers.sort()
                                    val completePeers =
                                        PeerSelector.filterPeers(peers, SegmentState.COMPLETE, sn, level, segId)
                                    val forwardPeers =
                                        PeerSelector.filterPeers(peers, SegmentState.PARTIAL_FORWARD, sn, level, segId)
                                    val reversePeers =
                                        PeerSelector.filterPeers(peers, SegmentState.PARTIAL_REVERSE, sn, level, segId)
                                    val found: Boolean
                                    // When forward data is needed, complete or forward-partial
                                    // peers become the forward source. When reverse data is
                                    // needed, complete or reverse-partial peers become the reverse
                                    // source. When neither is needed, a complete peer takes the
                                    // direction indicated by reverseOffset, and pairPeers is tried
                                    // only if there are no complete peers.
                                    if (synthesizer.needsForward()) {
                                        completePeers.addAll(forwardPeers)
                                        if (completePeers.isNotEmpty()) {
                                            selected.forwardPeer = completePeers.first()
                                            found = true
                                        } else {
                                            found = false
                                        }
                                    } else if (!synthesizer.needsReverse()) {
                                        if (completePeers.isNotEmpty()) {
                                            if (synthesizer.reverseOffset >= 0) {
                                                selected.reversePeer = completePeers.first()
                                            } else {
                                                selected.forwardPeer = completePeers.first()
                                            }
                                            found = true
                                        } else {
                                            selected = PieceUtils.pairPeers(completePeers, forwardPeers, reversePeers)
                                            found = !selected.isEmpty()
                                        }
                                    } else {
                                        completePeers.addAll(reversePeers)
                                        if (completePeers.isNotEmpty()) {
                                            selected.reversePeer = completePeers.first()
                                            found = true
                                        } else {
                                            found = false
                                        }
                                    }
                                    // With no new peer and either range requests disabled or slack
                                    // within the deadline, the load goes to HTTP. Otherwise
                                    // loadWithPeers runs, even with an empty selection.
                                    if (!found && (!TrackerClient.httpRangeEnabled || slack <= deadlineTime)) {
                                        loadWithLowBuffer(sn, level, segId, segment, slack, syntheticKey)
                                    } else {
                                        loadWithPeers(sn, level, segId, segment, selected, slack, syntheticKey)
                                    }
                                }
                            } else {
                                Logger.info("prefetch $sn wait for remain")
                                // The synthesizer can still finish in time, so loadWithPeers runs
                                // with no new peers and only refreshes its timeout and segment.
                                loadWithPeers(sn, level, segId, segment, selected, slack, syntheticKey)
                            }
                        } else {
                            Logger.warn("syn segId $key not match $segId")
                            // A synthesizer built for a different segId at the same key is
                            // destroyed and the load restarts from scratch.
                            synthesizers.destroyByKey(syntheticKey) // remove syn
                            loadWithNoPrefetch(sn, level, segId, segment, slack, syntheticKey)
                        }
                    }
                }
            }
        }

        // wait up to config.downloadTimeout for the segment to be delivered
        val result =
            futureWaiter
                .await(config.downloadTimeout)

        // A null result means nothing was delivered within config.downloadTimeout.
        if (result != null) {
            Logger.info("load segment ret sn " + sn + " size " + result.bufLength)
        } else {
            Logger.warn("load segment $sn ret is null")
        }
        // Clearing both fields lets the next call for this segId proceed and lets prefetch passes
        // run again.
        currentSegment = null
        urgentLoading = false

        // Default format
        if (result != null && result.contentType == "") {
            // A result with an empty content type gets the HLS default.
            result.contentType = HlsSegment.defaultContentType
        }
        return result
    }

    /**
     * Runs a prefetch pass, synchronized with loadWithPeers, and starts synthesizers and requests
     * for upcoming segments that peers have announced.
     */
    @Synchronized
    override fun onPeersChanged(peersMap: Map<String, DataChannelPeer>?) {
        val level = TrackerClient.level
        // The pass does nothing with no peers, during an urgent non-seed load, before any segment
        // has played, when no peer has announced anything at the tracker's current level, or
        // within 30 segments of lastPrefetchSn outside seed-only mode.
        if (peerCount == 0) return
        if (urgentLoading && !isSeedOnly) {
            Logger.info("loading urgently, skip prefetch")
            return
        }

        if (playingSn == 0L) return

        if (segmentCounts.forLevel(level).size == 0) {
            return
        }

        // no new actions
        if (!isSeedOnly && lastPrefetchSn > 0 && (playingSn - lastPrefetchSn) <= 30) {
            return
        }
        if (P2PLogger.isDebugEnabled()) {
            Logger.debug("-------check peers--------")
        }

        val peers = peerMap.getReadyPeers().toMutableList()
        peers.sort()
        if (peers.isEmpty()) return

        // Outside seed-only mode the budget is 3 minus the peers already active in synthesizers,
        // so 1 active peer leaves 2 new requests. Seed-only mode keeps a budget of 2 and skips the
        // pass once 4 or more peers are active.
        var maxParallelRequests = if (isSeedOnly) 2 else 3
        val activePeers = synthesizers.destroyers.values.sumOf { it.activePeers() }
        val size = synthesizers.destroyers.size
        if (!isSeedOnly) {
            if (activePeers >= maxParallelRequests) {
                Logger.warn("requestingMap size $size activePeers $activePeers")
                return
            }
            maxParallelRequests -= activePeers
        } else if (activePeers >= 4) {
            Logger.warn("requestingMap size $size activePeers $activePeers")
            return
        }

        // Prefetch starts prefetchAhead segments ahead of the one currently being played; with
        // playingSn 100 and prefetchAhead 1 the first candidate is sn 101.
        var sn: Long = playingSn + prefetchAhead

        // if is not live
        if (!isSeedOnly && playingSn >= prefetchStartSn) {
            // Once playback reaches prefetchStartSn, the pass returns if the segment cache reports
            // ready and otherwise scans from prefetchEndSn.
            if (segmentCache.ready) {
                return
            }
            sn = prefetchEndSn
        }

        // With prefetchOnly, the scan starts one segment further ahead.
        if (config.prefetchOnly) sn++

        var count = 0
        // Counts the scanned sns toward prefetchScanLimit. Sns that this node already holds are
        // skipped without being counted.
        var attempts = 0

        while (count < maxParallelRequests && attempts < prefetchScanLimit) {
            // Outside seed-only mode the scan stops past prefetchStartSn. In seed-only mode it
            // stops beyond playingSn plus 2, so with playingSn 100 it covers at most 101 and 102.
            if ((!isSeedOnly && sn > prefetchStartSn) || (isSeedOnly && sn > playingSn + 2)) {
                break
            }

            // if already has the segment, skip
            if (SegmentStateMap.hasSegment(bitsetManager, sn, level)) {
                // Held segments are skipped before attempts is incremented, so they do not use up
                // the scan limit.
                sn++
                continue
            }
            val syntheticKey = SegmentKeys.formatKey(sn, level)
            val existingSyn = synthesizers.getDestroyer(syntheticKey) as Synthesizer?
            val peerHas = segmentCounts.forLevel(level).containsKey(sn)

            // Sns that no peer has announced are skipped without any request.
            if (peerHas) {
                // has syn
                if (existingSyn != null) {
                    // A synthesizer already exists for this sn, so announcing peers are offered to
                    // it in ranked order until it accepts one.
                    var peerSegId: String?
                    for (peer in peers) {
                        val hlsPeer = peer as HlsPeer
                        // check if a peer has the segment
                        if (!HlsPeer.hasSegment(hlsPeer, sn, level)) {
                            continue
                        }
                        val map =
                            hlsPeer.segmentMap
                                ?: continue
                        val levelMap =
                            map
                                .levelMap(level)
                        val segment = levelMap[sn] ?: continue
                        peerSegId = segment.segId
                        val partInfo = segment.state

                        if (notifySynthesizer(existingSyn, peer, peerSegId, sn, level, segment.size, partInfo)) {
                            break
                        }
                    }
                } else {
                    val selected =
                        if (!isSeedOnly) {
                            // Outside seed-only mode, the first peer holding the sn is used. A
                            // reverse-partial peer, or about half of the complete ones chosen at
                            // random, is used as the reverse source; any other peer is used as the
                            // forward source.
                            val anyPeer = TargetPeers(null, null)
                            for (peer in peers) {
                                val hlsPeer = peer as HlsPeer
                                if (!HlsPeer.hasSegment(hlsPeer, sn, level)) continue
                                val map = hlsPeer.segmentMap ?: continue
                                val peerSegment =
                                    map.levelMap(level)[sn]
                                val info = peerSegment?.state ?: continue
                                if ((info == SegmentState.COMPLETE && Math.random() > 0.5) || info == SegmentState.PARTIAL_REVERSE) {
                                    anyPeer.reversePeer = peer
                                } else {
                                    anyPeer.forwardPeer = peer
                                }
                                break
                            }
                            anyPeer
                        } else {
                            PeerSelector.selectPeers(peers, sn, level, null, true)
                        }

                    if (!selected.isEmpty()) { // has target

                        // A prefetch synthesizer is created without a segId, and findSegment later
                        // accepts it for whichever segId it is asked for.
                        val syn =
                            Synthesizer(
                                bandwidthMonitor,
                                config,
                                sn,
                                level,
                                null,
                                TrackerClient.httpRangeEnabled,
                                this,
                                null,
                            )
                        synthesizers.addDestroyer(syntheticKey, syn)
                        var idx = 0
                        // Index 0 is the forward peer and index 1 the reverse peer. Each request
                        // the synthesizer accepts uses one unit of the budget.
                        for (item in listOf(selected.forwardPeer, selected.reversePeer)) {
                            val reverse = idx == 1
                            if (item != null && count < maxParallelRequests) {
                                val peer = item as HlsPeer
                                val segmentSize = peer.segmentMap?.levelMap(level)?.get(sn)?.size
                                val allowPrefetch =
                                    if (reverse) syn.setSecondaryPeer(peer, segmentSize) else syn.setPrimaryPeer(peer, segmentSize)
                                if (allowPrefetch) {
                                    count++
                                    Logger.info("request prefetch $level-$sn from peer " + peer.remotePeerId)
                                    peer.sendRequest(null, sn, level, false, reverse)
                                }
                            }
                            idx++
                        }
                    }
                }

                // The ready peers are re-read and re-sorted after each announced sn, and the scan
                // ends once none remain.
                peers.clear()
                peers.addAll(peerMap.getReadyPeers())
                peers.sort()
                if (peers.isEmpty()) {
                    break
                }
            }
            sn++
            attempts++
        }
        // Records how many prefetch requests this pass sent.
        pendingRequests = count
    }

    /**
     * Sends a have message for a segment to every connected peer that does not already know this
     * node's state for it.
     */
    @Suppress("EmptyCatchBlock", "TooGenericExceptionCaught")
    fun notifyAllPeers(
        sn: Long,
        segId: String,
        level: Int,
        size: Int,
        partInfo: SegmentState
    ) {
        // Nothing is sent when the tracker disables notifications or when this node's own map
        // already records the same state for the sn.
        if (TrackerClient.notifyDisabled) return
        if (P2PLogger.isDebugEnabled()) {
            Logger.debug("notifyAllPeers $sn level $level state $partInfo")
        }
        if (!bitsetManager.matches(sn, level, null, partInfo)) {
            // This key remembers per peer which sn, level and state was already announced, so a
            // repeat announcement of the same state is not sent twice.
            val key = "$sn-$level-$partInfo"
            val hasReversed = partInfo == SegmentState.PARTIAL_REVERSE
            val isComplete = partInfo == SegmentState.COMPLETE
            // A lastSn is sent only with complete announcements in seed-only mode and when
            // lastPrefetchSn is set. Otherwise -1 is sent.
            val lastSn = if (lastPrefetchSn > 0 && isComplete && isSeedOnly) lastPrefetchSn else -1L
            val syntheticKey = SegmentKeys.formatKey(sn, level)
            val syn = synthesizers.getDestroyer(syntheticKey) as Synthesizer?
            for (peer in ArrayList(peerMap.peers.values)) {
                val p = peer as HlsPeer
                // Peers currently feeding this segment's synthesizer, disconnected peers, and
                // peers already told, already complete, or already in the same state are all
                // skipped.
                if (syn?.isActivePeer(peer) == true) {
                    continue
                }
                if (!peer.connected || peer.activeSegments.contains(key)) {
                    continue
                }
                val pinfo = p.segmentMap?.levelMap(level)?.get(sn)
                if (pinfo != null && (pinfo.state == SegmentState.COMPLETE || pinfo.state == partInfo)) {
                    continue
                }
                peer.sendHave(sn, segId, level, hasReversed, isComplete, size, lastSn)
                peer.activeSegments.add(key)
                // In seed-only mode, each peer's announcement record is trimmed back to 20 entries
                // by removing whatever its iterator yields first.
                if (isSeedOnly && peer.activeSegments.size > 20) {
                    while (peer.activeSegments.size > 20) {
                        val iterator = peer.activeSegments.iterator()
                        if (iterator.hasNext()) {
                            val element = iterator.next()
                            peer.activeSegments.remove(element)
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads a segment when little buffer remains. It lets a matching synthesizer that still has
     * work finish with range requests, and otherwise goes to HTTP.
     */
    fun loadWithLowBuffer(
        sn: Long,
        level: Int,
        segId: String,
        segment: SegmentBase,
        remainLoadTime: Long,
        syntheticKey: String
    ) {
        Logger.info("loadWithLowBuffer $level-$sn remainLoadTime $remainLoadTime prefetchOnly ${config.prefetchOnly}")

        // The takeover applies only without prefetchOnly, with range requests enabled, and with a
        // synthesizer for this exact segId that still has reverse data or unsent forward
        // attachments.
        val synthesizer = synthesizers.getDestroyer(syntheticKey) as Synthesizer?
        if (!config.prefetchOnly && TrackerClient.httpRangeEnabled &&
            synthesizer != null && synthesizer.getSegId() == segId &&
            (synthesizer.reverseOffset >= 0 || synthesizer.forwardOffset < synthesizer.currentMsg.attachments)
        ) {
            Logger.info("syn has syn for $segId, terminate it")
            synthesizer.segment = segment
            // The synthesizer gets the segment and handles its own timeout. If that handling
            // returns false, HTTP loads the whole segment.
            if (!synthesizer.handleLoadTimeout(false, false)) {
                loadFromHttp(segment)
            }
            return
        }
        Logger.info("low buffer time, http loadSegment $segId")
        // Mark the prefetch synthesizer of this segment as finished
        if (synthesizer != null) {
            // Marking the synthesizer finished stops onDataChannelHave from passing new peers to
            // it while HTTP takes over.
            synthesizer.finished = true
        }
        loadFromHttp(segment)
    }

    override fun destroy() {
        super.destroy()
        Logger.info("destroy HlsScheduler")
    }

    /**
     * Sends this node's completed segments, peer count, tracker geo and metered info, and the
     * peers to share, as metadata to a peer.
     */
    override fun onPeerSegments(
        peer: DataChannelPeer,
        peersToShare: JsonArray
    ) {
        if (P2PLogger.isDebugEnabled()) Logger.debug("sendMetaData to ${peer.remotePeerId}")
        (peer as HlsPeer).sendMetadata(
            bitsetManager.completedSnapshot(),
            true,
            peerCount,
            TrackerClient.geoInfo,
            TrackerClient.metered,
            peersToShare,
        )
    }

    /**
     * Starts or refreshes the synthesizer for a segment using the selected peers and sets its
     * timeout. It is synchronized with onPeersChanged.
     */
    @Synchronized
    fun loadWithPeers(
        sn: Long,
        level: Int,
        segId: String,
        segment: SegmentBase,
        selected: TargetPeers,
        remainLoadTime: Long,
        syntheticKey: String
    ) {
        // Peers that are already downloading are dropped from the selection, both locally and in
        // selected.
        var forwardPeer: DataChannelPeer? = selected.forwardPeer
        if (forwardPeer?.downloading == true) {
            forwardPeer = null
            selected.forwardPeer = null
        }
        var reversePeer: DataChannelPeer? = selected.reversePeer
        if (reversePeer?.downloading == true) {
            reversePeer = null
            selected.reversePeer = null
        }

        // An existing synthesizer, which may come from prefetch, is bound to this request's
        // segment and given the tracker's current timeout.
        var syn = (synthesizers.getDestroyer(syntheticKey) as Synthesizer?)?.apply { this.segment = segment }
        val peerTimeout = TrackerClient.lastTimestamp
        val synextra = SynthesizerExtra(segment, peerTimeout)

        // check has prefetch synthesizer
        if (syn == null) {
            // Without a synthesizer and with no usable peer, the load goes straight to HTTP.
            if (selected.isEmpty()) {
                loadFromHttp(segment)
                return
            }
            syn =
                Synthesizer(
                    bandwidthMonitor,
                    config,
                    sn,
                    level,
                    segId,
                    TrackerClient.httpRangeEnabled,
                    this, synextra,
                )

            synthesizers.addDestroyer(syntheticKey, syn)
        } else {
            syn.peerTimeout = peerTimeout
        }
        // When a prefetch timeout left no peers and time is short, the synthesizer's timeout is
        // set to 0 and no requests are sent.
        val syncTimeout = if (selected.prefetchTimeout && remainLoadTime < deadlineTime && selected.isEmpty()) { // sync timeout
            syn.setTimeout(0, false)
            return
        } else {
            remainLoadTime
        }

        val firstWaitTime = 0L
        // Peers are asked only when more than 700 ms remain. For example, a remaining time of 500
        // sends no requests, while 3800 sends a request to each peer the synthesizer accepts.
        if (syncTimeout > 700) {
            if (forwardPeer != null && syn.setPrimaryPeer(forwardPeer, null)) {
                forwardPeer.sendRequest(segId, sn, level, true, false)
            }

            if (reversePeer != null && syn.setSecondaryPeer(reversePeer, null)) {
                reversePeer.sendRequest(segId, sn, level, true, true)
            }
        }

        // A synthesizer with no peers gets a wait time of zero. Otherwise it waits for the
        // remaining load time.
        val waitTime =
            if (!syn.hasNoPeers()) {
                syncTimeout
            } else {
                firstWaitTime
            }
        syn.setTimeout(waitTime, true)
    }

    /**
     * Registers a peer from its greeting message and counts the segments it announces.
     */
    override fun addPeer(
        peer: DataChannelPeer,
        msg: JsonObject
    ) {
        // The announced segments are read from the "field" object, which maps each level, written
        // as a string, to an array of sns.
        val levelsMap = JsonFields.getJsonObject(msg, "field")

        val peerSegmentMap = LinkedHashMap<Int, Array<Long>>()
        for (levelStr in levelsMap.keySet()) {
            val snsJsonArray = levelsMap[levelStr].asJsonArray
            val snsArray = Array(snsJsonArray.size()) { 0L }
            snsJsonArray.forEachIndexed { index, sn ->
                try {
                    // An entry that cannot be read as a long prints its stack trace and stays 0 in
                    // the array.
                    snsArray[index] = sn.asLong
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            peerSegmentMap[levelStr.toInt()] = snsArray
        }
        (peer as HlsPeer).segmentMap =
            SegmentStateMap(peer.isSeedOnly, peerSegmentMap)

        // The base class receives only the level object, not the whole message.
        super.addPeer(peer, levelsMap)

        // Update counts map
        peerSegmentMap.forEach { (level, sns) ->
            sns.forEach { sn ->
                if (!SegmentStateMap.hasSegment(bitsetManager, sn, level)) {
                    // As in onDataChannelHave, only sns this node does not hold are counted, with
                    // the first announcer setting 1 and each later one adding 1.
                    val countsForLevel = segmentCounts.forLevel(level)
                    if (!countsForLevel.containsKey(sn)) {
                        countsForLevel[sn] = 1
                    } else {
                        countsForLevel[sn]?.let { countsForLevel[sn] = it + 1 }
                    }
                }
            }
        }
    }

    /**
     * Remove a peer from all active synthesizers and clean up segment counts
     *
     * For every synthesizer that uses the peer:
     * 1. Remove the peer from it
     * 2. Update segment availability counts (decrement)
     * 3. Remove the segment from the peer's segment map
     *
     * @param peerIdToDelete The peer ID to remove
     */
    override fun removeSegment(peerIdToDelete: String) {
        // A peer that is not in peerMap is ignored, which is why removePeer calls this before
        // removing the peer from the map.
        val peerById = peerMap.peers[peerIdToDelete] as? HlsPeer

        if (null == peerById) return

        // Remove peer from all active synthesizers (ongoing downloads)
        for (k in synthesizers.destroyers.entries) {
            // Each synthesizer key is split on "-" and read as level followed by sn.
            val (level, sn) = k.key.split("-")
            val levelInt = level.toInt()
            val snLong = sn.toLong()

            val v = k.value as Synthesizer
            // For each synthesizer that lists the peer, the peer is removed, its count for that sn
            // is lowered, and its own entry for the sn is deleted.
            val exist = v.isPeerId(peerIdToDelete)
            if (exist) {
                Logger.info("delete $peerIdToDelete in synthesizer ${k.key}")
                v.removePeer(peerById, false)
                segmentCounts.decrement(snLong, levelInt)
                peerById.removeSegment(snLong, levelInt)
            }
        }
    }
}
