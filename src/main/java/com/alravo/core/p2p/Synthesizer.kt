/*
 * Rebuilds one segment from 64000-byte chunks sent by up to two data-channel peers and passes the
 * joined bytes to a SynthesizerListener. One side fills chunks upward from chunk 1 and the other
 * downward from the last chunk. Peers are attached with setPrimaryPeer or setSecondaryPeer, which
 * route their chunks into dispatchPieceData. onPiece checks each piece header, and the first valid
 * one fixes the size and chunk count through initSynMessage. A single-thread executor serializes
 * buffer, offset and listener work, and a Timer drives the timeouts. On timeout, handleLoadTimeout
 * waits briefly, fetches the missing middle range over HTTP, or reports an error or abort.
 */
package com.alravo.core.p2p

import com.alravo.core.dash.DashPeer
import com.alravo.core.hls.HlsPeer
import com.alravo.core.logger.Logger
import com.alravo.core.segment.HttpSegmentLoader
import com.alravo.core.segment.SegmentBase
import com.alravo.core.utils.CryptoUtils
import com.alravo.core.utils.FunctionTimerTask
import java.io.PrintWriter
import java.io.StringWriter
import java.nio.ByteBuffer
import java.util.Timer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import okhttp3.Call

/**
 * sn, level and segId identify the segment being rebuilt; rangeSupported decides whether a timeout
 * may fall back to an HTTP range request.
 */
class Synthesizer(
    internal val bandwidthMonitor: BandwidthMonitor,
    private val config: P2pConfig,
    internal val sn: Long,
    internal val level: Int,
    segId: String?,
    private val rangeSupported: Boolean,
    listener: SynthesizerListener,
    extra: SynthesizerExtra?
) : StreamListenerAdder, Destroyer {
    // destroy shuts it down; a task posted after that is dropped instead of thrown at the caller.
    internal val executor = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue(), ThreadPoolExecutor.DiscardPolicy())

    /**
     * Set when handleLoadTimeout grants a grace period; while set, dispatchPieceData no longer
     * runs the switch-to-HTTP check.
     */
    @Volatile
    private var waitingRemain = false

    /**
     * Byte tallies reported in TransferStats; receivePieceData adds each newly stored chunk to one
     * of them, chosen by its countReverse argument.
     */
    @Volatile
    private var forwardBytes: Int = 0

    @Volatile
    private var reverseBytes: Int = 0
    /**
     * Absolute deadline in ms set by setTimeout; zero means none was set, which disables the HTTP
     * switch check and changes the outcome of removePeer and of the no-range path in
     * handleLoadTimeout.
     */
    private var timeoutAt: Long = 0

    /**
     * Set once a cancel is due for that side, so sendStopToPeers handles each side at most once
     * and activePeers stops counting it.
     */
    @Volatile
    private var primaryStopped = false

    @Volatile
    private var secondaryStopped = false

    /**
     * Set only when the joined chunks matched dataSize; afterwards no peer can be added, timeouts
     * do nothing and no second output is emitted.
     */
    @Volatile
    internal var finished = false

    /**
     * The HTTP fallback request; cancelled by destroy or when the peers complete the segment
     * first.
     */
    internal var httpCall: Call? = null
    private var startTime = 0L // set when the first peer is set up

    /**
     * Zero also tells handleLoadTimeout that no header arrived, so it reports an error instead of
     * building a range.
     */
    internal var firstPieceTime =
        0L // set when the first piece message is received

    /**
     * removePeer and sendStopToPeers pair this peer with forwardOffset and the secondary peer with
     * reverseOffset.
     */
    @Volatile
    private var primaryPeer: DataChannelPeer? = null

    @Volatile
    private var secondaryPeer: DataChannelPeer? = null
    /**
     * The latest full-timeout task; cancelled once every chunk slot is filled.
     */
    private var timeoutTask: FunctionTimerTask? = null

    @Volatile
    internal var destroyed = false

    /**
     * Set on the first stored chunk; read by the half-timeout check armed in setTimeout.
     */
    @Volatile
    internal var hasData = false
    /**
     * Flipped under the instance lock in handleLoadTimeout so that at most one HTTP fallback is
     * built.
     */
    internal var fallbackStarted = false
    /**
     * Milliseconds; the time budget in shouldSwitchToHttp, and the grace period in
     * handleLoadTimeout, capped there at 3000.
     */
    internal var peerTimeout = 2000L
    /**
     * Placeholder header with dataSize and attachments 0 until initSynMessage adopts the first
     * valid peer header; setupPeer may set dataSize earlier.
     */
    internal var currentMsg: PieceMsg = PieceMsg(sn, segId ?: "", level, 0, 0, false, null)

    /**
     * One slot per chunk at index dataSn - 1; stays empty until the first header arrives, which is
     * how initSynMessage recognizes the first header.
     */
    @Volatile
    internal var bufferArray: Array<ByteBuffer?> = arrayOf()
    /**
     * Always nulled right after being cancelled, and every use goes through ?., so late calls
     * schedule nothing.
     */
    internal var timer: Timer? = Timer()

    /**
     * Index of the latest chunk stored from the forward side; -1 when none is.
     */
    @Volatile
    internal var forwardOffset = -1 //No data received

    /**
     * Index of the latest chunk stored from the reverse side; initSynMessage sets it to
     * attachments, one past the end, and 10000 stands in while the count is unknown. The loaded
     * count is attachments - (reverseOffset - forwardOffset - 1): with 10 chunks, forward 2 and
     * reverse 7, that is 10 - 4 = 6.
     */
    @Volatile
    internal var reverseOffset = 10000
    internal var segment: SegmentBase? = null
    private val listener = listener

    /**
     * Forward-order listeners; pieceListeners receive chunks in reverse order.
     */
    internal val streamListeners = CopyOnWriteArrayList<StreamListener>()
    internal val pieceListeners = CopyOnWriteArrayList<StreamListener>()
    /**
     * Chunks already streamed in each direction, in delivery order; addStreamListener replays them
     * to late listeners.
     */
    private val forwardBuffers = CopyOnWriteArrayList<ByteBuffer>()
    private val reverseBuffers = CopyOnWriteArrayList<ByteBuffer>()

    /**
     * extra replaces the default 2000 ms peerTimeout with its httpLoadTime and supplies the
     * segment used for id checks and the HTTP fallback.
     */
    init {
        if (extra != null) {
            segment = extra.segment
            peerTimeout = extra.httpLoadTime
        }
    }

    /**
     * An empty segId means the segment is known only by sn and level, so null is returned.
     */
    fun getSegId(): String? {
        if (currentMsg.segId == "") {
            return null
        }
        return currentMsg.segId
    }

    internal fun hasPrimaryPeer(): Boolean {
        return primaryPeer != null
    }

    internal fun hasSecondaryPeer(): Boolean {
        return secondaryPeer != null
    }

    internal fun hasBothPeers(): Boolean {
        return hasPrimaryPeer() && hasSecondaryPeer()
    }

    internal fun hasNoPeers(): Boolean {
        return primaryPeer == null && secondaryPeer == null
    }

    /** No further peer can be added: both sides are taken. */
    fun isFull(): Boolean = hasBothPeers()

    /** Only the reverse side has a peer, so a peer for the start is wanted. */
    fun needsForward(): Boolean = hasSecondaryPeer() && !hasPrimaryPeer()

    /** Only the forward side has a peer, so a peer for the end is wanted. */
    fun needsReverse(): Boolean = hasPrimaryPeer() && !hasSecondaryPeer()

    /**
     * Bytes per millisecond since the peer's first packet, with integer division: 128000 bytes
     * over 400 ms gives 320. Returns 0 before any packet and when no whole millisecond has passed.
     */
    private fun peerSpeed(peer: DataChannelPeer): Int {
        if (peer.firstPacketTime == 0L) {
            return 0
        }
        val duration = (System.currentTimeMillis() - peer.firstPacketTime).toInt()
        return if (duration != 0) peer.receivedBytes / duration else 0
    }

    /**
     * A peer stops counting once sendStopToPeers has marked its side stopped.
     */
    override fun activePeers(): Int {
        var activePeers = 0
        if (hasPrimaryPeer() && !primaryStopped) {
            activePeers += 1
        }
        if (hasSecondaryPeer() && !secondaryStopped) {
            activePeers += 1
        }
        return activePeers
    }

    /**
     * Runs on the executor so the snapshot and the registration fall between chunk deliveries. The
     * handler first gets duplicates of every chunk so far in its direction. It is kept for further
     * onData only while that direction lacks chunks: with 5 chunks and 3 buffered it is kept, and
     * with 5 buffered it is not. Before any header, attachments is 0, so it gets an empty array
     * and is not kept.
     */
    override fun addStreamListener(reverse: Boolean, handler: StreamListener) {
        executor.execute {
            val list = if (reverse) pieceListeners else streamListeners
            val initialBufferArray = arrayListOf<ByteBuffer>()
            val buffers = if (reverse) reverseBuffers else forwardBuffers
            for (buffer in buffers) {
                initialBufferArray.add(buffer.duplicate())
            }
            if (initialBufferArray.size < currentMsg.attachments) {
                list.add(handler)
            }
            handler.onInitialBufferArray(initialBufferArray)
        }
    }

    /**
     * Builds a header offering this segment in one direction. It appends a tag to the previous
     * ext.from after a dash, saying whether the direction is partial or full and whether two peers
     * feed it. incompletes goes up by one for each partial offer along the chain.
     */
    fun buildMessage(reverse: Boolean): PieceMsg {
        var incompletes = 0
        val list = if (reverse) reverseBuffers else forwardBuffers
        var from = currentMsg.ext.let {
            if (it != null) {
                "${it.from}-"
            } else {
                ""
            }
        }
        from += if (list.size < currentMsg.attachments) {
            incompletes = (currentMsg.ext?.incompletes ?: 0) + 1
            if (hasBothPeers()) {
                "native_WaitPartialDouble"
            } else {
                "native_WaitPartialSingle"
            }
        } else {
            if (hasBothPeers()) {
                "native_SynFullDouble"
            } else {
                "native_SynFullSingle"
            }
        }
        // Keeps the chain bounded: if the new string reaches 2500 characters, the tag is dropped
        // and the previous from is kept unchanged.
        if (from.length >= 2500) {
            from = currentMsg.ext?.from ?: ""
        }
        val ext = PieceMsgExt(
            from = from, incompletes = incompletes, hash = currentMsg.ext?.hash
        )

        return PieceMsg(
            sn = currentMsg.sn,
            segId = currentMsg.segId,
            level = currentMsg.level,
            dataSize = currentMsg.dataSize,
            attachments = currentMsg.attachments,
            reverse = reverse,
            ext = ext
        )
    }

    /**
     * Records the load start on the first peer and takes the announced size only if none is known
     * yet. It then routes the peer's chunks to dispatchPieceData, overwriting any callback the
     * peer already had after a warning.
     */
    fun setupPeer(peer: DataChannelPeer, size: Int?) {
        if (peer.pieceDataCallback != null) {
            Logger.warn(
                peer.remotePeerId + " " + "pieceDataCallback is exist when setupPeer"
            )
        }
        if (startTime == 0L) {
            startTime = System.currentTimeMillis()
        }
        if (size != null) {
            if (currentMsg.dataSize == 0) {
                currentMsg.dataSize = size
            }
        }
        peer.pieceDataCallback = { data: ByteBuffer, dataSn: Int, msg: PieceMsg ->
            dispatchPieceData(peer, data, dataSn, msg)
        }
    }

    /**
     * Shares the instance lock with the fallback block in handleLoadTimeout. The abort
     * notifications are queued before executor.shutdown, and a shut-down executor still runs tasks
     * already queued, so listeners do get onAbort.
     */
    @Synchronized
    override fun destroy(reason: String?) {
        Logger.info("destroy syn ${getSegId() ?: sn}, reason: $reason")
        destroyed = true
        primaryPeer = null
        forwardOffset = -1
        secondaryPeer = null
        reverseOffset = 10000
        abortAllListeners()
        forwardBuffers.clear()
        reverseBuffers.clear()
        timer?.cancel()
        timer = null
        sendStopToPeers(false)
        httpCall?.let {
            Logger.warn("abort syn httpLoader")
            it.cancel()
        }
        httpCall = null
        executor.shutdown()
    }

    /**
     * The lists are copied because they are cleared at once, while the onAbort calls run later on
     * the executor.
     */
    private fun abortAllListeners() {
        val listeners = mutableListOf<StreamListener>()
        listeners.addAll(streamListeners)
        listeners.addAll(pieceListeners)
        executor.execute {
            listeners.forEach {
                it.onAbort(
                    reason = "aborted by synthesizer",
                    segId = this.getSegId()
                )
            }
        }
        streamListeners.clear()
        pieceListeners.clear()
    }

    /**
     * Called when the second side gains a peer; names the segment by segId, or by level-sn when
     * segId is empty.
     */
    private fun logParallelLoading() {
        val sn = currentMsg.sn
        val segId = currentMsg.segId
        val level = currentMsg.level
        if (segId != "") {
            Logger.info("syn parallel loading $segId")
        } else {
            Logger.info("syn parallel loading $level-$sn")
        }
    }

    /**
     * requiredSpeed holds dataSize minus 64000 for each loaded chunk, the bytes still missing.
     * Example: 640000 bytes in 10 chunks with forward 1 and reverse 8 leaves 384000. With peers at
     * 50, HTTP at 100, peerTimeout 2000 and 1000 ms left before timeoutAt: 200000 < 384000,
     * remainMs = 3000 * 100 - 384000 = -84000, remainMean = -1680, and -1680 * 50 < 64000, so it
     * returns true.
     */
    internal fun shouldSwitchToHttp(): Boolean {
        val requiredSpeed = currentMsg.dataSize - (currentMsg.attachments - (reverseOffset - forwardOffset - 1)) * 64000
        var speed = 0
        for (peer in listOfNotNull(primaryPeer, secondaryPeer)) {
            speed += peerSpeed(peer)
        }
        val httpSpeed = bandwidthMonitor.httpSpeed
        // The HTTP switch is only considered when the combined peer speed is below
        // the HTTP speed and the remaining bytes cannot arrive within peerTimeout at that
        // rate.
        if (httpSpeed > 0 && speed < httpSpeed) {
            if (httpSpeed * peerTimeout < requiredSpeed) {
                val remainMs = (peerTimeout + timeoutAt - System.currentTimeMillis()) * httpSpeed - requiredSpeed
                val remainMean = remainMs / (httpSpeed - speed)
                if (remainMean * speed < 64000) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * onAbort fires at once on the caller's thread, while removal from the list is queued on the
     * executor so it stays ordered with deliveries. Only the first listener with that peer id in
     * each list is affected.
     */
    override fun removeStreamListener(peerId: String) {
        fun removeListener(
            peerId: String, list: CopyOnWriteArrayList<StreamListener>
        ) {
            val listener = list.firstOrNull {
                it.getPeerId() == peerId
            }
            if (listener != null) {
                listener.onAbort(
                    reason = "aborted by cancel", segId = this@Synthesizer.getSegId()
                )
                executor.execute {
                    for (item in list) {
                        if (item == listener) {
                            Logger.info("removeStreamListener $peerId")
                            list.remove(item)
                            break
                        }
                    }
                }
            }
        }
        removeListener(peerId, streamListeners)
        removeListener(peerId, pieceListeners)
    }

    fun isActivePeer(target: DataChannelPeer): Boolean {
        return target == primaryPeer || target == secondaryPeer
    }

    /**
     * Sets the deadline and arms two checks. At half the timeout, if no chunk has been stored,
     * handleLoadTimeout runs with no grace and checks peers. At the full timeout, fallbackTimeout
     * runs with allowWait. Example: 4000 gives checks at 2000 and 4000 ms. A zero or negative
     * timeout arms only a 15 ms timer with no grace.
     */
    fun setTimeout(timeout: Long, allowWait: Boolean) {
        if (finished) {
            return
        }
        Logger.info("syn setTimeout $timeout")
        val now = System.currentTimeMillis()
        timeoutAt = now + timeout
        if (timeout <= 0L) {
            startTimer(15, false)
            return
        }
        try {
            timer?.schedule(FunctionTimerTask {
                // No piece data arrived within half of the timeout
                if (!destroyed && !finished && !hasData) {
                    Logger.warn("syn no data received in ${System.currentTimeMillis() - now}ms")
                    handleLoadTimeout(false, true)
                }
            }, timeout / 2)
        } catch (e: Exception) {
            val writer = StringWriter()
            e.printStackTrace(PrintWriter(writer))
            Logger.warn("firstPieceTimerTask3 $writer")
        }
        startTimer(timeout, allowWait)
    }

    /**
     * Refused after completion, on a size conflict, or when the peer already serves the other
     * side, so one peer never fills both directions. Any current primary is replaced.
     */
    fun setPrimaryPeer(target: DataChannelPeer, size: Int?): Boolean {
        if (finished) {
            return false
        }
        if (!checkPieceSize(size)) {
            return false
        }
        if (target == secondaryPeer) return false
        primaryPeer = target
        if (hasSecondaryPeer()) {
            logParallelLoading()
        }
        setupPeer(target, size)
        return true
    }

    /**
     * Replaces timeoutTask, while a task scheduled earlier stays scheduled. A null timer schedules
     * nothing. If scheduling throws, the timeout handling runs at once on the caller's thread
     * rather than being lost.
     */
    private fun startTimer(timeout: Long, allowWait: Boolean) {
        if (timeout <= 0L) {
            return
        }
        timeoutTask = FunctionTimerTask {
            if (!destroyed && !finished) {
                fallbackTimeout(this@Synthesizer, allowWait)
            }
        }
        try {
            timeoutTask?.let { timer?.schedule(it, timeout) }
        } catch (e: Exception) {
            val writer = StringWriter()
            e.printStackTrace(PrintWriter(writer))
            Logger.warn("startTimer $writer")
            fallbackTimeout(this, allowWait)
        }
    }

    /**
     * The forward side is stopped only if it has not reached the last chunk, and the reverse side
     * only if it has not reached index 0. skipSecondary leaves the reverse side running, which
     * handleLoadTimeout uses before the HTTP fallback.
     */
    private fun sendStopToPeers(skipSecondary: Boolean) {
        //Send stop messages to peers
        if (forwardOffset < currentMsg.attachments - 1) {
            if (!primaryStopped) {
                primaryPeer?.cancelPiece(currentMsg.sn, currentMsg.level, currentMsg.segId)
                primaryStopped = true
            }
        }
        if (!skipSecondary && reverseOffset > 0) {
            if (!secondaryStopped) {
                secondaryPeer?.cancelPiece(currentMsg.sn, currentMsg.level, currentMsg.segId)
                secondaryStopped = true
            }
        }
    }

    fun setSecondaryPeer(target: DataChannelPeer, size: Int?): Boolean {
        if (finished) {
            return false
        }
        if (!checkPieceSize(size)) {
            return false
        }
        if (target == primaryPeer) return false
        secondaryPeer = target
        if (hasPrimaryPeer()) {
            logParallelLoading()
        }
        setupPeer(target, size)
        return true
    }

    /**
     * Called from the peer's callback. An invalid chunk size reports the segment as failed and
     * closes both peers. Valid chunks are stored on the executor. When a new chunk leaves the
     * segment incomplete and a deadline exists, the HTTP switch check may cancel the timer and
     * start the fallback at once.
     */
    fun dispatchPieceData(
        peer: DataChannelPeer, data: ByteBuffer, dataSn: Int, msg: PieceMsg
    ) {
        if (destroyed) {
            return
        }
        // Example: 150000 bytes in 3 chunks; chunks 1 and 2 must hold exactly 64000 bytes, and
        // chunk 3 holds 22000.
        if (dataSn >= msg.attachments || data.remaining() == 64000) {
            //Only the last piece may be smaller than 64_000
            val reverse = msg.reverse
            executor.execute {
                if (destroyed) {
                    return@execute
                }
                try {
                    if (receivePieceData(reverse, dataSn, data, true)) {
                        if (!waitingRemain && !fallbackStarted && timeoutAt > 0L) {
                            if (shouldSwitchToHttp()) {
                                Logger.warn("should switch to http")
                                timer?.cancel()
                                timer = null
                                handleLoadTimeout(false, false)
                                return@execute
                            }
                        }
                    }
                } catch (e: Exception) {
                    val writer = StringWriter()
                    e.printStackTrace(PrintWriter(writer))
                    Logger.error(writer.toString())
                    this.removePeer(peer, false)
                }
            }
        } else {
            Logger.error("${msg.level}-${msg.sn} dataSn $dataSn size is ${data.remaining()}")
            notifyError(msg, segment)
            for (peer in listOfNotNull(primaryPeer, secondaryPeer)) {
                peer.sendClose(false)
            }
        }
    }

    /**
     * A missing or non-positive size never conflicts; otherwise it must equal dataSize once that
     * is known.
     */
    private fun checkPieceSize(size: Int?): Boolean {
        if (size != null && size > 0) {
            if (currentMsg.dataSize > 0 && size != currentMsg.dataSize) {
                Logger.error(
                    "checkPieceSize ${currentMsg.level}-${currentMsg.sn} size not match $size ${currentMsg.dataSize}"
                )
                return false
            }
        }
        return true
    }

    /**
     * Stores chunk dataSn at index dataSn - 1 and returns true only when a chunk was taken and
     * slots remain empty. An already filled slot is overwritten without moving offsets or
     * streaming. When the last slot fills, the remaining chunks go to listeners, and the chunks
     * are joined, size-checked and hash-checked. Success emits the output, and every completion
     * path returns false.
     */
    internal fun receivePieceData(
        reverse: Boolean, dataSn: Int, data: ByteBuffer, countReverse: Boolean
    ): Boolean {
        val bufIndex = dataSn - 1
        if (bufIndex < 0 || bufIndex >= bufferArray.size) {
            Logger.error("receivePieceData dataSn $dataSn bufArr.size ${bufferArray.size}")
            notifyError(currentMsg, segment)
            return false
        }
        if (bufferArray[bufIndex] != null) {
            Logger.warn("syn ${currentMsg.sn} bufArr already has $bufIndex")
            bufferArray[bufIndex] = data
        } else {
            if (reverse) {
                // If the side's offset already points at this index while the slot is empty, the
                // chunk is rejected instead of stored or streamed.
                if (reverseOffset == bufIndex) {
                    Logger.warn("syn reverseOffset is $bufIndex already")
                    return false
                }
                reverseOffset = bufIndex
            } else {
                if (forwardOffset == bufIndex) {
                    Logger.warn("syn forwardOffset is $bufIndex already")
                    return false
                }
                forwardOffset = bufIndex
            }
            hasData = true
            bufferArray[bufIndex] = data
            //Stream output
            addBuffer(reverse, data, dataSn)
            if (countReverse) {
                reverseBytes += data.remaining()
            } else {
                forwardBytes += data.remaining()
            }
        }
        // An empty slot means the segment is incomplete, and true lets dispatchPieceData run the
        // HTTP switch check.
        for (buf in bufferArray) {
            if (buf == null) {
                return true
            }
        }
        // Choke counts are reset only when the peers, not an HTTP fallback, completed the segment.
        if (!fallbackStarted) { // reset chokeCount
            for (peer in listOfNotNull(primaryPeer, secondaryPeer)) {
                peer.chokeCount = 0
            }
        }
        timeoutTask?.cancel()
        if (!destroyed) {
            // Registered listeners have not yet seen every chunk in their order. With 5 chunks,
            // forwardOffset 1 and reverseOffset 3, forward listeners get dataSn 3, 4, 5 and
            // reverse listeners get 3, 2, 1; then both lists are dropped.
            if (streamListeners.isNotEmpty()) {
                for (i in (forwardOffset + 1) until bufferArray.count()) {
                    addBuffer(false, bufferArray[i]!!, i + 1)
                }
                streamListeners.clear()
            }
            if (pieceListeners.isNotEmpty()) {
                for (i in (reverseOffset - 1) downTo 0) {
                    addBuffer(true, bufferArray[i]!!, i + 1)
                }
                pieceListeners.clear()
            }
        }
        // Average bytes per millisecond since the first peer was set up.
        val timeUse = System.currentTimeMillis() - startTime
        val speed = if (timeUse > 0) currentMsg.dataSize / timeUse else 0L
        // Merge buffer chunks
        var totalSize = 0
        // A null slot here reports the error instead of throwing below.
        for (i in 0 until currentMsg.attachments) {
            if (bufferArray[i] == null) {
                Logger.error("${level}-$sn bufArr index $i is null")
                notifyError(currentMsg, segment)
                return false
            }
            totalSize += bufferArray[i]!!.remaining()
        }
        val joinedPiece = ByteBuffer.allocate(totalSize)
        for (i in 0 until currentMsg.attachments) {
            bufferArray[i]!!.let {
                // Each chunk must be array-backed with position 0, since bytes are copied from the
                // start of its backing array.
                joinedPiece.put(it.array(), 0, it.remaining())
            }
        }
        joinedPiece.flip()
        // After flip the backing array is exactly totalSize long, so byteLength equals the summed
        // chunk sizes.
        val bytes = joinedPiece.array()
        val byteLength = bytes.size
        // Example: 64000 + 64000 + 22000 = 150000 must equal the announced dataSize.
        if (byteLength == currentMsg.dataSize) {
            // Guards against emitting twice when completion is reached again.
            if (finished) {
                return false
            }
            finished = true
            timer?.cancel()
            timer = null
            sendStopToPeers(false)
            httpCall?.let {
                Logger.warn("abort syn httpLoader")
                it.cancel()
            }
            httpCall = null
            val output = SegmentBase(
                sn,
                currentMsg.segId,
                level,
                segment?.urlString ?: "",
                currentMsg.ext
            )
            output.buffer = bytes

            // Checked only when the header carries a hash; if CryptoUtils returns null, the
            // comparison is skipped.
            currentMsg.ext?.hash?.let { remoteHash ->
                val computedHash = CryptoUtils.sha256Base64(bytes)
                if (computedHash != null && computedHash != remoteHash) {
                    Logger.error("$level-$sn hash not match, computedHash $computedHash hash $remoteHash")
                    notifyError(currentMsg, output)
                    return false
                }
            }

            listener.onSynthesizerOutput(
                output, TransferStats(speed.toInt(), timeUse, forwardBytes, reverseBytes)
            )
        } else {
            Logger.error(
                "$level-$sn expectedSize ${currentMsg.dataSize} " + "not equal to byteLength $byteLength" + " forwardOffset $forwardOffset reverseOffset $reverseOffset"
            )
            notifyError(currentMsg, segment)
            for (peer in listOfNotNull(primaryPeer, secondaryPeer)) {
                peer.sendClose(false)
            }
        }
        return false
    }

    /**
     * Validates a peer's header before it may shape the buffers. Sizes from 0 to 999 fail,
     * attachments must equal expectedAttachments, segIds must agree, the size must match any known
     * one, and hashes must match when both exist. A failed header cancels the piece at the peer,
     * removes the segment from an HLS or DASH peer and drops the peer. A negative size fails
     * because expectedAttachments gives 0.
     */
    fun onPiece(peer: DataChannelPeer, msg: PieceMsg) {
        if (destroyed || !isActivePeer(peer)) {
            return
        }
        var valid = true
        if ((msg.dataSize >= 0 && msg.dataSize < 1000) || msg.attachments <= 0 ||
            msg.attachments.toLong() != expectedAttachments(msg.dataSize)
        ) {
            valid = false
            Logger.error("onPiece segId ${msg.segId} dataSize ${msg.dataSize} attachments ${msg.attachments}")
        }
        val current = segment
        // Passes when no segId is known yet or it matches, and the extra segment is absent or has
        // the same segId.
        if (!((currentMsg.segId == "" || currentMsg.segId == msg.segId) && (current == null || current.segId == msg.segId))) {
            val expected = if (currentMsg.segId != "") currentMsg.segId else segment?.segId
            Logger.error("onPiece segId ${msg.segId} not match $expected")
            valid = false
        }

        if (!checkPieceSize(msg.dataSize)) {
            valid = false
        }

        currentMsg.ext?.hash?.let { current ->
            msg.ext?.hash?.let {
                if (it != current) {
                    Logger.warn("syn ${getSegId()} hash not match $it $current")
                    valid = false
                }
            }
        }

        if (!valid) {
            peer.cancelPiece(msg.sn, msg.level, msg.segId)
            (peer as? HlsPeer)?.removeSegment(msg.sn, msg.level)
            (peer as? DashPeer)?.removeSegment(msg.segId)
            this@Synthesizer.removePeer(peer, false)
            return
        }

        executor.execute {
            initSynMessage(msg)
        }
    }

    /**
     * Rounds up: 150000 bytes gives (150000 + 63999) / 64000 = 3 chunks.
     */
    private fun expectedAttachments(dataSize: Int): Long {
        if (dataSize <= 0) {
            return 0L
        }
        return (dataSize.toLong() + 64000L - 1L) / 64000L
    }

    /**
     * Only the first accepted header sets the shape: one slot per chunk, with reverseOffset just
     * past the last index. Later headers can only supply a hash that the first one lacked, and
     * only when its ext exists.
     */
    private fun initSynMessage(msg: PieceMsg) {
        if (bufferArray.isEmpty()) {
            currentMsg = msg
            reverseOffset = msg.attachments
            bufferArray = arrayOfNulls(msg.attachments)
            firstPieceTime = System.currentTimeMillis()
        } else {
            msg.ext?.hash?.let { remoteHash ->
                currentMsg.ext?.let {
                    if (it.hash == null) {
                        it.hash = remoteHash
                    }
                }
            }
        }
    }

    /**
     * Detaches a peer. With clearBuffers, the slots that peer's side filled are emptied on the
     * executor and its offset is reset, so they can be refilled: with 10 chunks and reverseOffset
     * 7, slots 7 to 9 are cleared and reverseOffset returns to 10. handleLoadTimeout runs on the
     * caller's thread, possibly before the queued clear.
     */
    fun removePeer(target: DataChannelPeer, clearBuffers: Boolean) {
        if (target == secondaryPeer) {
            secondaryPeer = null
            if (clearBuffers) {
                executor.execute {
                    if (reverseOffset < currentMsg.attachments) {
                        for (i in reverseOffset until currentMsg.attachments) {
                            bufferArray[i] = null
                        }
                    }
                    // 10000 is used when the chunk count is still unknown.
                    reverseOffset = currentMsg.attachments.takeIf { it > 0 } ?: 10000
                }
            }
        } else if (target == primaryPeer) {
            primaryPeer = null
            if (clearBuffers) {
                executor.execute {
                    if (forwardOffset >= 0) {
                        for (i in 0..forwardOffset) {
                            bufferArray[i] = null
                        }
                    }
                    forwardOffset = -1
                }
            }
        }
        if ((hasNoPeers() || timeoutAt > 0L)) {
            handleLoadTimeout(false, true)
        }
    }

    /**
     * Decides whether waiting timeout more ms is worthwhile. During the first 500 ms of loading,
     * and until 800 ms once a header arrived, the answer is yes. After that, a header is required,
     * and the combined peer speed must reach (dataSize - bytes received by the peers) / timeout.
     * Example: 640000 - 440000 = 200000 over 2000 ms needs 100, and peers at 60 and 50 pass.
     */
    internal fun canContinueLoading(timeout: Long): Boolean {
        if (finished) {
            return true
        }
        if (timeout <= 0 || hasNoPeers()) {
            return false
        }
        val elapsed = System.currentTimeMillis() - startTime
        if (elapsed > 500L) {
            if (elapsed > 800L || firstPieceTime <= 0L) {
                if (firstPieceTime != 0L) {
                    var speed = 0
                    var remainBytes = 0
                    for (peer in listOfNotNull(primaryPeer, secondaryPeer)) {
                        speed += peerSpeed(peer)
                    }
                    for (peer in listOfNotNull(primaryPeer, secondaryPeer)) {
                        remainBytes += peer.receivedBytes
                    }
                    val remainTime = timeout
                    val required = (currentMsg.dataSize - remainBytes) / remainTime
                    Logger.info("syn remainLoadTime $remainTime speed $speed required $required")
                    return (required <= 0) || (speed >= required)
                }
                return false
            } else {
                return true
            }
        }
        return true
    }

    fun isPeerId(peerId: String): Boolean {
        if (primaryPeer?.remotePeerId == peerId || secondaryPeer?.remotePeerId == peerId) {
            return true
        }
        return false
    }

    /**
     * Duplicates the chunk for each listener and drops the listeners once a direction completes.
     * Example for the fill: forwardBuffers holds 1, 2 when the reverse side adds chunk 1 and holds
     * 5, 4, 3, 2, 1. forwardBuffers then gains 3, 4, 5, and reverseBuffers gains nothing.
     */
    private fun addBuffer(reverse: Boolean, data: ByteBuffer, dataSn: Int) {
        // The direction is complete when the reverse side reaches chunk 1 or the forward side
        // reaches the last chunk. Both buffer lists then take in the chunks they still lack, in
        // their own order, so each holds the full sequence once.
        val needFill = (reverse && dataSn == 1) || (!reverse && dataSn == currentMsg.attachments)
        val listeners = if (reverse) pieceListeners else streamListeners
        if (reverse) {
            reverseBuffers.add(data)
        } else {
            forwardBuffers.add(data)
        }
        if (needFill) {
            forwardBuffers.addAll(reverseBuffers.reversed().drop(forwardBuffers.size))
            reverseBuffers.addAll(forwardBuffers.reversed().drop(reverseBuffers.size))
        }
        for (listener in listeners) {
            val buffer = data.duplicate()
            listener.onData(buffer, needFill)
        }
        if (needFill) {
            listeners.clear()
        }
    }

    /**
     * Withdraws the segment from each attached peer, keyed by sn and level for HLS or by segId for
     * DASH. The DASH removal is skipped when no segId is known.
     */
    internal fun notifyError(msg: PieceMsg, segment: SegmentBase?) {
        primaryPeer?.let {
            (it as? HlsPeer)?.removeSegment(sn, level)
            getSegId()?.let { segId ->
                (it as? DashPeer)?.removeSegment(segId)
            }
        }
        secondaryPeer?.let {
            (it as? HlsPeer)?.removeSegment(sn, level)
            getSegId()?.let { segId ->
                (it as? DashPeer)?.removeSegment(segId)
            }
        }
        listener.onSynthesizerError(msg, segment)
    }

    private fun fallbackTimeout(synthesizer: Synthesizer, allowWait: Boolean) {
        synthesizer.handleLoadTimeout(allowWait, true)
    }

    /**
     * Returns false only when destroyed, already falling back or finished; otherwise it takes the
     * first matching path and returns true. The paths are: an error when no header arrived, a
     * grace wait, an HTTP range fallback, then an error or abort.
     */
    internal fun handleLoadTimeout(allowWait: Boolean, checkPeers: Boolean): Boolean {
        if (destroyed || fallbackStarted || finished) {
            return false
        }
        val sn = currentMsg.sn
        val level = currentMsg.level
        val dataSize = currentMsg.dataSize
        val attachmentsTotal = currentMsg.attachments
        val firstPieceTime = firstPieceTime
        if (dataSize == 0 || firstPieceTime == 0L) {
            Logger.warn("syn load timeout $level-$sn url ${segment?.urlString}")
            notifyError(currentMsg, segment)
            return true
        }
        // The grace period is at most 3000 ms. Its timer calls back with allowWait false, so no
        // second grace follows, and waitingRemain stops the HTTP switch check meanwhile.
        if (allowWait && firstPieceTime > 0 && attachmentsTotal > 0) {
            Logger.warn(
                "syn ${(currentMsg.attachments - (reverseOffset - forwardOffset - 1))} of $attachmentsTotal packets loaded"
            )
            var remainTimeout = peerTimeout
            if (remainTimeout > 3000L) {
                remainTimeout = 3000L
            }
            if (canContinueLoading(remainTimeout)) {
                waitingRemain = true
                Logger.info("syn wait for remain $remainTimeout")
                startTimer(remainTimeout, false)
                return true
            }
        }
        if (checkPeers) {
            // checkChoke(false) is called on the peer with the lowest peerSpeed.
            val slowPeer = listOfNotNull(primaryPeer, secondaryPeer).minByOrNull { p -> peerSpeed(p) }
            slowPeer?.let {
                Logger.warn(
                    "timeout while downloading from ${it.remotePeerId}, ${it.currentPiece.attachments - it.remainingPackets} of ${it.currentPiece.attachments} packets loaded " + "pieceMsg ${it.currentPiece}"
                )
                it.checkChoke(false)
            }
        }
        // The forward side is stopped and the reverse side keeps running. The rest runs under the
        // instance lock shared with destroy, and the flags are re-checked inside it.
        if (rangeSupported && segment != null) {
            sendStopToPeers(true)
            synchronized(this) {
                if (fallbackStarted || finished) {
                    return true
                }
                fallbackStarted = true
                val currentSn = currentMsg.sn
                val currentLevel = currentMsg.level
                val currentDataSize = currentMsg.dataSize
                val headers = segment?.headers
                var start = 0
                var end = 0
                // substring(6) drops the "bytes=" prefix; "bytes=1000-200999" gives start 1000 and
                // end 200999. Without a Range header both stay 0.
                headers?.get("Range")?.substring(6)?.split("-".toRegex())?.toTypedArray()?.let { ss ->
                    start = if (ss[0] == "") 0 else ss[0].toInt()
                    if (ss.size == 2 && ss[1] != "") end = ss[1].toInt()
                }

                val alreadyOffset = Ref.IntRef()
                var range = "bytes="
                alreadyOffset.element = forwardOffset
                val leftOffset: Int = reverseOffset
                // Example without a Range header: 640000 bytes, 10 chunks, forwardOffset 2,
                // reverseOffset 7. start = 3 * 64000 = 192000, last = 639999 - (640000 - 448000) =
                // 447999, and the range is bytes=192000-447999, 256000 bytes. With reverseOffset
                // 10 the range stays open, bytes=192000-, with last 639999.
                var last = if (end > 0) end else currentDataSize - 1
                var count = (currentDataSize / 64000)
                val lastSliceSize = (currentDataSize % 64000)
                if (lastSliceSize > 0) {
                    count += 1
                }
                if (alreadyOffset.element >= 0) {
                    start += (alreadyOffset.element + 1) * 64000
                }
                range += "$start-"
                if (leftOffset in 0 until count) {
                    last -= currentDataSize - leftOffset * 64000
                    range += "$last"
                } else {
                    if (end != 0) {
                        range += "$last"
                    }
                }
                val length = last - start + 1
                // A non-positive length means no gap can be requested, so the load is reported as
                // failed.
                if (length <= 0) {
                    notifyError(currentMsg, segment)
                    return true
                }
                // "bytes=0-" asks for the whole file, so the header is left unchanged; otherwise
                // the segment's own header map is modified.
                if (range != "bytes=0-") {
                    (headers as MutableMap<String, String>)["Range"] = range
                }
                val stamp = System.currentTimeMillis()
                Logger.info(
                    "listeners ${streamListeners.count() + pieceListeners.count()} continue download $currentLevel-$currentSn from ${segment?.urlString} range: $range"
                )
                val fallbackSeg = SegmentBase(
                    currentSn,
                    currentMsg.segId,
                    currentLevel,
                    segment?.urlString!!
                )
                // The callback receives the range, the expected length, the start stamp and
                // forwardOffset through alreadyOffset. The call is kept so that destroy or peer
                // completion can cancel it.
                httpCall = HttpSegmentLoader.loadSegment(
                    fallbackSeg, headers, SynthesizerLoaderCallback(
                        this, fallbackSeg, currentSn, range, alreadyOffset, length, stamp
                    ), config.okHttpClient, false, null
                )
            }
            return true
        }
        // Without range support, listeners are aborted. With no chunk on either side or a deadline
        // set, the load is reported as an error; otherwise onSynthesizerAbort receives the current
        // header.
        Logger.warn("syn rangeSupported $rangeSupported url ${segment?.urlString}")
        abortAllListeners()
        if ((forwardOffset < 0 && reverseOffset >= currentMsg.attachments) || timeoutAt != 0L) {
            notifyError(currentMsg, segment)
            return true
        }
        listener.onSynthesizerAbort(currentMsg)
        return true
    }
}
