/*
 * Serves DASH segment requests by segment id and shares held segments with peers. findSegment
 * answers a player request from the segment cache, an unfinished synthesizer, peers chosen by
 * PeerSelector, or HTTP, and then blocks on SegmentWaitRegistry until something delivers the
 * segment or downloadTimeout passes. Peer metadata and HAVE, LOST and NOT_FOUND messages update
 * each DashPeer's segment states and segmentCounter; findSegment tries peers only when that
 * counter has an entry for the id. pendingSynthesizers holds at most one synthesizer per id, and
 * the synthesizer callbacks deliver, cache and remove it. Peer requests are served from the cache,
 * from an HTTP builder in storage, or from a synthesizer that already has data.
 */
package com.alravo.core.dash

import com.alravo.core.download.SegmentWaitRegistry
import com.alravo.core.logger.Logger
import com.alravo.core.logger.P2PLogger
import com.alravo.core.p2p.BtScheduler
import com.alravo.core.p2p.DataChannelPeer
import com.alravo.core.p2p.P2pConfig
import com.alravo.core.p2p.P2pStatisticsListener
import com.alravo.core.p2p.PieceMsg
import com.alravo.core.p2p.PieceMsgExt
import com.alravo.core.p2p.StreamListener
import com.alravo.core.p2p.Synthesizer
import com.alravo.core.p2p.SynthesizerExtra
import com.alravo.core.p2p.SynthesizerListener
import com.alravo.core.p2p.TargetPeers
import com.alravo.core.p2p.TransferStats
import com.alravo.core.segment.DashSegment
import com.alravo.core.segment.HttpSegmentLoader
import com.alravo.core.segment.SegmentBase
import com.alravo.core.segment.SegmentBuilder
import com.alravo.core.segment.SegmentState
import com.alravo.core.tracking.StreamingType
import com.alravo.core.tracking.TrackerClient
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

/**
 * The scheduler for DASH streams. It works as [com.alravo.core.hls.HlsScheduler] does, but a
 * segment is known by its id alone (DASH segments have no sequence number): each segment comes
 * from peers that announce it, or over HTTP.
 */
class DashScheduler(
    config: P2pConfig,
    listener: P2pStatisticsListener?,
    seedOnly: Boolean,
    cacheDir: File?,
) : BtScheduler(config, listener, seedOnly, cacheDir), SynthesizerListener {

    /** Builders of segments streaming in over HTTP, by segment id. */
    class BuilderStorage {
        /**
         * Keyed by segment id, so a second builder for the same id takes the place of the first in
         * the map.
         */
        private val builders = ConcurrentHashMap<String, SegmentBuilder>()

        fun addBuilder(segId: String, builder: SegmentBuilder) {
            builders[segId] = builder
        }

        fun getBuilder(segId: String): SegmentBuilder? = builders[segId]

        /**
         * A null reason makes SegmentBuilder.destroy abort its listeners with "builder removed"
         * before the builder is forgotten.
         */
        fun removeSegment(segId: String) {
            builders.remove(segId)?.destroy(null)
        }
    }

    val storage = BuilderStorage()
    /**
     * One synthesizer per segment id; loadWithPeers destroys any entry it replaces, and the
     * output, error and abort callbacks remove the entry for their segment.
     */
    val pendingSynthesizers = ConcurrentHashMap<String, Synthesizer>()

    /** The segments this node holds, and in what state. */
    val segmentAvailability = SegmentStateMap(seedOnly, null)

    /** How many peers announce each segment this node does not hold. */
    val segmentCounter = SegmentRefCounter()

    /**
     * Hooks a DashSegmentObserver into segmentCache so that cache changes reach this scheduler.
     */
    override fun initialize() {
        segmentCache.observer = DashSegmentObserver(this)
    }

    override fun streamingType(): StreamingType = StreamingType.DASH

    /**
     * The metadata key "field" carries the ids of the segments the peer holds. If it is absent,
     * getAsJsonArray yields null and the peer starts with no ids. If it is not an array, or an
     * element is not a string, the exception is logged and the ids read before the failure are
     * kept.
     */
    override fun addPeer(peer: DataChannelPeer, metadata: JsonObject) {
        val segIds = HashSet<String>()
        try {
            metadata.getAsJsonArray("field")?.forEach { segIds.add(it.asString) }
        } catch (e: Exception) {
            Logger.warn("dash metadata field is not a list of segment ids")
        }
        (peer as DashPeer).segmentStates = SegmentStateMap(peer.isSeedOnly, segIds)
        super.addPeer(peer, metadata)
        // Only ids this node holds in no state are counted. For example, if a peer announces [a,
        // b] and this node holds a, only counts[b] grows by one.
        for (segId in segIds) {
            if (!segmentAvailability.matches(segId, SegmentState.ANY)) {
                segmentCounter.counts.merge(segId, 1, Int::plus)
            }
        }
    }

    /**
     * Answers a peer's segment list with the ids this node holds as COMPLETE, together with the
     * peer count and the tracker's geo and metered info.
     */
    override fun onPeerSegments(peer: DataChannelPeer, segments: JsonArray) {
        val complete = segmentAvailability.states.filterValues { it == SegmentState.COMPLETE }.keys.toList()
        peer.sendMetadata(complete, true, peerCount, TrackerClient.geoInfo, TrackerClient.metered, segments)
    }

    /**
     * removeSegment runs first because it looks the peer up in peerMap, which the next line then
     * clears. Afterwards one count is released for every segment id held in the peer's states.
     */
    override fun removePeer(peer: DataChannelPeer) {
        removeSegment(peer.remotePeerId)
        peerMap.peers.remove(peer.remotePeerId)
        notifyPeersChanged()
        (peer as DashPeer).segmentStates?.states?.keys?.forEach { segmentCounter.release(it) }
    }

    /**
     * Takes a peer id. Returns at once if that id is not a DashPeer in peerMap. Otherwise it
     * detaches the peer from every pending synthesizer it feeds, releases the counter for that
     * segment and drops the segment from the peer's own states.
     */
    override fun removeSegment(peerId: String) {
        val peer = peerMap.peers[peerId] as? DashPeer ?: return
        for ((segId, syn) in pendingSynthesizers) {
            if (syn.isPeerId(peerId)) {
                Logger.info("delete $peerId in synthesizer $segId")
                syn.removePeer(peer, false)
                segmentCounter.release(segId)
                peer.removeSegment(segId)
            }
        }
    }

    /** DASH segments have no order to prefetch in; they are loaded when the player asks. */
    override fun onPeersChanged(peers: Map<String, DataChannelPeer>?) {}

    /**
     * The waiter is registered before any load starts, so a delivery that comes quickly, such as a
     * cache load on the executor, still reaches it. A request for the id already being awaited
     * returns null at once.
     */
    override fun findSegment(segment: SegmentBase): SegmentBase? {
        startTime = System.currentTimeMillis()
        val segId = segment.segId
        val waiter = SegmentWaitRegistry.register(segId)
        if (currentSegment?.segId == segId) {
            Logger.warn("duplicateRequest $segId")
            return null
        }
        segmentRequests.incrementAndGet()
        currentSegment = segment
        if (segmentCache.contains(segId)) {
            Logger.info("hit cache $segId")
            executor.execute { loadFromCache(segment) }
        } else {
            val synthesizer = pendingSynthesizers[segId]
            // An unfinished synthesizer for this id is reused: it takes the new segment object and
            // its timeout is restarted.
            if (synthesizer != null && !synthesizer.finished) {
                synthesizer.segment = segment
                synthesizer.setTimeout(config.dcDownloadTimeout, true)
            } else {
                val peers = peerMap.getReadyPeers()
                peers.sort()
                // Peers are selected only when some peer has announced the id and there are ready
                // peers; otherwise an empty TargetPeers sends the load to HTTP.
                val selected = if (peers.isNotEmpty() && segmentCounter.counts.containsKey(segId)) {
                    PeerSelector.selectPeer(peers, segId, false)
                } else {
                    TargetPeers(null, null)
                }
                if (selected.isEmpty()) loadFromHttp(segment) else loadWithPeers(segment, selected)
            }
        }
        // Blocks the calling thread until a segment is delivered for segId or downloadTimeout
        // elapses, in which case the result is null.
        val result = waiter.await(config.downloadTimeout)
        if (result == null) Logger.warn("load segment $segId ret is null")
        // Clearing currentSegment lets the next request for the same id proceed. It also stops
        // onSynthesizerError from falling back to HTTP for a segment nobody is waiting on.
        currentSegment = null
        if (result != null && result.contentType == "") {
            result.contentType = DashSegment.defaultContentType
        }
        return result
    }

    /**
     * Delivers the segment even when the cached copy has no buffer, so the waiter wakes at once
     * with a segment that has no bytes instead of waiting for the timeout.
     */
    private fun loadFromCache(segment: SegmentBase) {
        val cached = segmentCache.getSegment(segment.segId)
        if (cached?.buffer != null) {
            segment.hash = cached.hash
            segment.buffer = cached.buffer
        } else {
            Logger.warn("loadSegmentFromCache buffer is null")
        }
        SegmentWaitRegistry.deliver(segment.segId, segment)
    }

    /**
     * The synthesizer gets sn -1 and level 0 because a DASH segment is known by its id alone.
     * Putting it in the map destroys any earlier synthesizer for the same id with the reason
     * "replaced".
     */
    private fun loadWithPeers(segment: SegmentBase, selected: TargetPeers) {
        val segId = segment.segId
        val syn = Synthesizer(
            bandwidthMonitor, config, -1, 0, segId, TrackerClient.httpRangeEnabled, this,
            SynthesizerExtra(segment, TrackerClient.lastTimestamp),
        )
        pendingSynthesizers.put(segId, syn)?.destroy("replaced")
        // Peers that are already downloading are skipped, and a request goes out only when the
        // synthesizer accepts the peer. The secondary peer's request differs from the primary's
        // only in its last flag.
        selected.forwardPeer?.takeIf { !it.downloading }?.let {
            if (syn.setPrimaryPeer(it, null)) it.sendRequest(segId, -1, 0, true, false)
        }
        selected.reversePeer?.takeIf { !it.downloading }?.let {
            if (syn.setSecondaryPeer(it, null)) it.sendRequest(segId, -1, 0, true, true)
        }
        // When neither peer was accepted, the timeout is set to 0; otherwise it is
        // config.dcDownloadTimeout.
        syn.setTimeout(if (syn.hasNoPeers()) 0 else config.dcDownloadTimeout, true)
    }

    /**
     * Adds a Range header from the DashSegment's range only when the range is non-empty and no
     * Range header is already set. For example, range "0-999" becomes "bytes=0-999".
     */
    fun loadFromHttp(segment: SegmentBase) {
        val headers = segment.headers
        (segment as? DashSegment)?.range?.let { range ->
            if (range.isNotEmpty() && !headers.containsKey("Range")) headers["Range"] = "bytes=$range"
        }
        HttpSegmentLoader.loadSegment(
            segment, headers, DashLoaderCallback(segment, this, segment.segId), config.okHttpClient, ready, null,
        )
    }

    /**
     * Announces this node's new state of segId to connected peers. Peers that are active in the
     * segment's synthesizer, that already hold it COMPLETE or in this state, or whose
     * activeSegments already has the key "$segId-$state" are skipped; adding that key means each
     * peer hears of each state at most once. The peers are copied first, so the loop runs over a
     * snapshot.
     */
    fun notifyAllPeers(segId: String, size: Int, state: SegmentState) {
        if (TrackerClient.notifyDisabled) return
        if (P2PLogger.isDebugEnabled()) Logger.debug("notifyAllPeers $segId state $state")
        // Nothing is sent when segmentAvailability already has segId in this state.
        if (segmentAvailability.matches(segId, state)) return
        val key = "$segId-$state"
        val syn = pendingSynthesizers[segId]
        for (peer in ArrayList(peerMap.peers.values)) {
            if (syn?.isActivePeer(peer) == true) continue
            if (!peer.connected || peer.activeSegments.contains(key)) continue
            val peerState = (peer as DashPeer).segmentStates?.states?.get(segId)
            if (peerState == SegmentState.COMPLETE || peerState == state) continue
            // DASH HAVEs carry sn -1 and level 0. The reverse flag is set for PARTIAL_REVERSE and
            // the complete flag for COMPLETE.
            peer.sendHave(-1, segId, 0, state == SegmentState.PARTIAL_REVERSE, state == SegmentState.COMPLETE, size, -1)
            peer.activeSegments.add(key)
        }
    }

    override fun onDataChannelHave(
        peer: DataChannelPeer, sn: Long, segId: String, level: Int, size: Int,
        reverse: Boolean, complete: Boolean, currLostSn: Long,
    ) {
        // The reverse flag is checked first, so a HAVE with both the reverse and complete flags
        // counts as PARTIAL_REVERSE.
        val state = when {
            reverse -> SegmentState.PARTIAL_REVERSE
            complete -> SegmentState.COMPLETE
            else -> SegmentState.PARTIAL_FORWARD
        }
        (peer as DashPeer).markSegment(segId, state)
        if (!segmentAvailability.matches(segId, SegmentState.ANY)) {
            segmentCounter.counts.merge(segId, 1, Int::plus)
        }
        // Only available peers are offered to a synthesizer, and only to one that has not
        // finished.
        if (peer.isAvailable) {
            val syn = pendingSynthesizers[segId]
            if (syn != null && !syn.finished) {
                notifySynthesizer(syn, peer, segId, -1, 0, size, state)
            }
        }
    }

    /**
     * The counter is released only when the peer's states had the id, so a LOST for an id never
     * recorded changes no count.
     */
    override fun onDataChannelLost(peer: DataChannelPeer, sn: Long, segId: String?, level: Int) {
        segId ?: return
        val dashPeer = peer as DashPeer
        if (dashPeer.segmentStates?.matches(segId, SegmentState.ANY) == true) {
            dashPeer.removeSegment(segId)
            segmentCounter.release(segId)
        }
    }

    /**
     * Pieces for an id with no pending synthesizer are dropped. After a piece is handed over,
     * other peers are told that this node now holds the segment partially, in the piece's
     * direction.
     */
    override fun onDataChannelPiece(peer: DataChannelPeer, msg: PieceMsg) {
        val syn = pendingSynthesizers[msg.segId] ?: return
        syn.onPiece(peer, msg)
        notifyAllPeers(msg.segId, msg.dataSize, if (msg.reverse) SegmentState.PARTIAL_REVERSE else SegmentState.PARTIAL_FORWARD)
    }

    /**
     * Stops streaming segId to this peer from both sources that may be feeding it: an HTTP builder
     * and a synthesizer.
     */
    override fun onDataChannelPieceCancel(peer: DataChannelPeer, segId: String?, sn: Long, level: Int) {
        segId ?: return
        storage.getBuilder(segId)?.removeStreamListener(peer.remotePeerId)
        pendingSynthesizers[segId]?.removeStreamListener(peer.remotePeerId)
    }

    /**
     * Drops the segment from the peer's states and releases its count. If the peer still takes
     * part in a live synthesizer, it is removed from it.
     */
    override fun onDataChannelPieceNotFound(peer: DataChannelPeer, segId: String?, sn: Long, level: Int) {
        segId ?: return
        Logger.info("piece $segId not found")
        (peer as DashPeer).removeSegment(segId)
        segmentCounter.release(segId)
        peer.checkChoke(true)
        val syn = pendingSynthesizers[segId]
        if (syn != null && !syn.destroyed && syn.isActivePeer(peer)) {
            syn.removePeer(peer, false)
        }
    }

    /**
     * Tries four sources in order: the cache, an HTTP builder (forward requests only), a
     * synthesizer that already has data, and finally PIECE_NOT_FOUND. A request with no id is
     * refused at once.
     */
    override fun onDataChannelRequest(peer: DataChannelPeer, segId: String?, sn: Long, level: Int, urgent: Boolean, reverse: Boolean) {
        if (segId == null) {
            peer.sendPieceNotFound(null, sn, level)
            return
        }
        var cached = segmentCache.getSegment(segId)
        // In seed-only mode, a cached segment older than SegmentBase.EXPIRE_MS (120000 ms) is
        // treated as missing.
        if (isSeedOnly && cached != null && cached.isExpired()) {
            Logger.error("onDataChannelRequest seg $segId is expired")
            cached = null
        }
        val buffer = cached?.buffer
        if (cached != null && buffer != null) {
            var from = if (cached.fromDisk) "native_Disk" else "native_Cache"
            // The source label grows by prefixing the earlier chain unless that chain is already
            // 2500 characters or longer. For example, ext.from "native_Http" with a memory copy
            // becomes "native_Http-native_Cache".
            cached.ext?.let { from = if (it.from.length < 2500) "${it.from}-$from" else it.from }
            peer.sendPieceData(buffer, segId, -1, 0, reverse, PieceMsgExt(from, cached.hash, 2))
            return
        }
        val builder = storage.getBuilder(segId)
        // The builder is locked while its header is sent, and a stream listener is added only if
        // sendPiece returns true.
        if (!reverse && builder != null) {
            synchronized(builder) {
                if (peer.sendPiece(builder.pieceMsg)) {
                    builder.addStreamListener(false, DashStreamListener(peer as DashPeer, segId, builder.pieceMsg))
                }
            }
            return
        }
        val syn = pendingSynthesizers[segId]
        // A synthesizer serves a peer only after its first piece has arrived or its fallback has
        // started, and only if its current message has attachments.
        if (syn != null && (syn.firstPieceTime > 0 || syn.fallbackStarted) && syn.currentMsg.attachments > 0) {
            val pieceMsg = syn.buildMessage(reverse)
            if (peer.sendPiece(pieceMsg)) {
                syn.addStreamListener(reverse, DashStreamListener(peer as DashPeer, segId, pieceMsg))
            }
            return
        }
        // This node's own record of segId is dropped before it answers that it does not have the
        // segment.
        segmentAvailability.states.remove(segId)
        peer.sendPieceNotFound(segId, sn, level)
    }

    override fun onDataChannelDownloadError(peer: DataChannelPeer, errorType: String?, sn: Long, level: Int) {
        Logger.warn("datachannel download error $errorType from ${peer.remotePeerId}")
    }

    /**
     * retryCount goes up whenever HTTP bytes were needed and goes down, never below 0, when none
     * were. The waiter gets the segment before statistics and caching. P2P bytes are counted only
     * if this node did not already hold the id as COMPLETE.
     */
    override fun onSynthesizerOutput(segment: SegmentBase, info: TransferStats) {
        if (info.httpBytes > 0) retryCount++ else if (retryCount > 0) retryCount--
        val segId = segment.segId
        Logger.info("onSynthesizerOutput $segId http ${info.httpBytes} p2p ${info.p2pBytes} time ${info.time}")
        segment.contentType = DashSegment.defaultContentType
        SegmentWaitRegistry.deliver(segId, segment)
        if (!segmentAvailability.matches(segId, SegmentState.COMPLETE)) {
            addDownloaded(info.p2pBytes, info.speed)
        }
        addHttpDownloaded(info.httpBytes)
        if (!segmentCache.contains(segId)) {
            synchronized(lock) { segmentCache.put(segId, segment) }
        }
        // The synthesizer is removed and destroyed last, once the segment has been delivered and
        // cached.
        pendingSynthesizers.remove(segId)?.destroy(null)
    }

    /**
     * Falls back to HTTP only when findSegment is still waiting on this same segment id.
     */
    override fun onSynthesizerError(pieceMsg: PieceMsg, segment: SegmentBase?) {
        pendingSynthesizers.remove(pieceMsg.segId)?.destroy(null)
        if (segment != null && currentSegment?.segId == segment.segId) {
            Logger.warn("onSynthesizerError ${segment.segId}, load by http")
            loadFromHttp(segment)
        }
    }

    /**
     * Unlike an error, an abort starts no HTTP fallback; the waiter is left to time out unless
     * something else delivers.
     */
    override fun onSynthesizerAbort(pieceMsg: PieceMsg) {
        Logger.warn("syn abort with partial buffer")
        pendingSynthesizers.remove(pieceMsg.segId)?.destroy(null)
    }

    /**
     * super.destroy runs first, and then every pending synthesizer is destroyed with one reason.
     */
    override fun destroy() {
        super.destroy()
        for (syn in pendingSynthesizers.values) syn.destroy("scheduler destroyed")
        pendingSynthesizers.clear()
        Logger.info("destroy DashScheduler")
    }

    /** Streams a segment to a peer while it is still arriving, from HTTP or from other peers. */
    private class DashStreamListener(
        private val peer: DashPeer,
        private val segId: String,
        private val pieceMsg: PieceMsg,
    ) : StreamListener {
        override fun getPeerId(): String = peer.remotePeerId

        /**
         * Marks the peer as holding segId COMPLETE. The peer's upload finishes here if the initial
         * chunks already number the header's attachments, for example 3 of 3.
         */
        override fun onInitialBufferArray(bufArr: List<ByteBuffer>) {
            peer.markSegment(segId, SegmentState.COMPLETE)
            if (peer.uploading) bufArr.forEach { peer.enqueueData(it) }
            if (bufArr.size == pieceMsg.attachments) peer.onUploadComplete()
        }

        /**
         * Data is queued only while the peer is uploading, but the finished flag ends its upload
         * in every case.
         */
        override fun onData(data: ByteBuffer, finished: Boolean) {
            if (peer.uploading) peer.enqueueData(data)
            if (finished) peer.onUploadComplete()
        }

        /**
         * An abort cancels the piece on the peer and then ends its upload.
         */
        override fun onAbort(reason: String, segId: String?) {
            peer.abortPiece(reason, segId, true)
            peer.onUploadComplete()
        }
    }
}
