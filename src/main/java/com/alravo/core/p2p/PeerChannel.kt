/*
 * Wraps one WebRTC peer connection and its single data channel, built on the LibDC bindings.
 * Signaling input, sends and teardown are posted to one single-thread executor, so they run in the
 * order they were submitted. Native callbacks update the volatile flags and report to the
 * listener. Local descriptions and candidates become JSON signals, which go to the listener or
 * wait in pendingSignals while no listener is set. An initiator builds its connection and data
 * channel at construction. dispose detaches the listener at once, then closes the native objects
 * and stops the executor on the channel thread.
 */
package com.alravo.core.p2p

import com.cdnbye.libdc.Configuration
import com.cdnbye.libdc.DataChannel
import com.cdnbye.libdc.IceServer
import com.cdnbye.libdc.IceServerRelayType
import com.cdnbye.libdc.IceServerType
import com.cdnbye.libdc.IceState
import com.cdnbye.libdc.LibDC
import com.cdnbye.libdc.PeerConnection
import com.cdnbye.libdc.createDataChannel
import com.google.gson.JsonObject
import com.alravo.core.logger.Logger
import com.alravo.core.logger.P2PLogger
import com.alravo.core.utils.GsonHelper
import com.alravo.core.utils.toJsonString
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class PeerChannel(val label: String, initiator: Boolean,
                   var listener: DataChannelPeer?,
                   iceServers: ArrayList<IceServerSpec>) {
    /**
     * Written from the channel thread and read by native callbacks, hence volatile.
     */
    @Volatile
    var connection: PeerConnection? = null
    @Volatile
    var dataChannel: DataChannel? = null
    /**
     * Set true by either ICE CONNECTED or the data channel opening; sendData refuses while false.
     */
    @Volatile
    var connected = false
    /**
     * Set only inside dispose's queued task; once true, executeOnChannelThread drops new work and
     * native callbacks ignore events.
     */
    @Volatile
    var closed = false
    /**
     * Set synchronously by dispose so close and fail events raised by our own close calls are not
     * reported to a listener.
     */
    @Volatile
    var disposed = false
    var unusedFlag1 = false
    var unusedFlag2 = false
    /**
     * One-shot: the buffered-amount-low handler nulls it before invoking it, so each registration
     * fires at most once.
     */
    var bufferedAmountLowCallback: ((Boolean) -> Unit)? = null

    /**
     * A single thread keeps signaling, writes and teardown strictly ordered without extra locking.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Signals produced while listener is null; discarded when the data channel opens.
     */
    val pendingSignals = ConcurrentLinkedQueue<JsonObject>()
    /**
     * Holds deferred work; the init block adds to it, and dispose clears it without running it.
     */
    val pendingCallbacks = CopyOnWriteArrayList<() -> Unit>()

    /** Whether a remote offer or answer was taken; only one remote description is accepted. */
    @Volatile
    var offerReceived = false
    @Volatile
    var answerReceived = false
    /** Remote candidates that came before the connection or its remote description. */
    val pendingCandidates = CopyOnWriteArrayList<IceCandidate>()

    /**
     * Returns at once; the work runs later on the channel thread and is silently dropped once
     * closed or the executor is shut down.
     */
    fun onReceiveOffer(sdp: String?) = executeOnChannelThread(PeerChannelReceiveOffer(this, sdp))

    fun onReceiveAnswer(sdp: String?) = executeOnChannelThread(PeerChannelReceiveAnswer(this, sdp))

    fun onReceiveCandidate(candidate: String, sdpMid: String, sdpMLineIndex: Int) =
        executeOnChannelThread(PeerChannelReceiveCandidate(this, candidate, sdpMid, sdpMLineIndex))

    /** Queues a text or binary message; false when the channel is not open. */
    fun sendData(data: Any): Boolean {
        // A snapshot check, so true means only that the write was queued; the link can still drop
        // before it runs.
        if (!connected || dataChannel == null) return false
        executeOnChannelThread(PeerChannelWrite(this, data))
        return true
    }

    fun sendJsonMessage(msg: String) = executeOnChannelThread(PeerChannelSendJson(this, msg))

    /**
     * Declared above init, so it is built before init posts createConnection. A spec with url is
     * parsed by LibDC. Otherwise a hostname gives a TURN-over-UDP server, and port, username and
     * password must then be non-null or !! throws. Specs with neither are skipped.
     */
    val configuration: Configuration = LibDC.rtcConfiguration(ArrayList<IceServer>().apply{
        for (ice in iceServers) {
            if (ice.url != null) {
                add(LibDC.rtcIceServer(ice.url))
            } else if (ice.hostname != null) {
                add(IceServer(null, ice.hostname, ice.port!!,
                        IceServerType.TURN, ice.username!!, ice.password!!,
                        IceServerRelayType.TURNUDP))
            }
        }
    })

    init {
        if (initiator) {
            // Initiator path: the connection is created off the caller's thread; on failure the
            // listener hears peerChannelDidFail and nothing is stored.
            executeOnChannelThread {
                val gotConnection =  createConnection(true, null)
                if (gotConnection == null) {
                    listener?.peerChannelDidFail()
                    return@executeOnChannelThread
                }
                connection = gotConnection
                // While ICE gathering is incomplete, setting the local description is stored in
                // pendingCallbacks rather than done now.
                if (!gotConnection.gatheringStateComplete) {
                    pendingCallbacks.add {
                        val localDesc = gotConnection.localDescription
                        // The description type's enum name is lowercased for the call, e.g. OFFER
                        // becomes "offer".
                        gotConnection.setLocalDescription(localDesc!!.type.name.lowercase())
                    }
                } else {
                    val localDesc = gotConnection.localDescription
                    gotConnection.setLocalDescription(localDesc!!.type.name.lowercase())
                }
            }
        }
    }

    /**
     * The first three assignments take effect on the caller's thread; closing the native objects
     * is queued behind any earlier work.
     */
    fun dispose() {
        if (P2PLogger.isDebugEnabled()) {
            Logger.debug("dispose simplechannel $label")
        }
        listener = null
        connected = false
        disposed = true
        executeOnChannelThread {
            closed = true
            // A waiting caller's callback is swapped for a no-op, so it is never invoked after
            // disposal.
            bufferedAmountLowCallback = {}
            dataChannel?.close()
            dataChannel = null
            connection?.close()
            connection = null
            pendingCallbacks.clear()
            if (disposed) {
                executor.shutdown()
            }
        }
    }

    /**
     * Returns null after logging when the connection or data channel cannot be made, or when the
     * offer is rejected; in the last two cases the half-built connection is closed first.
     */
    fun createConnection(initiator: Boolean, offer: String?): PeerConnection? {
        var peerConnection: PeerConnection? = null
        try {
            peerConnection = PeerConnection.create(configuration)
        }catch (e: RuntimeException) {
            Logger.error(StringWriter().also { e.printStackTrace(PrintWriter(it)) }.toString())
        }

        if (peerConnection == null) {
            Logger.error("$label peerConnection == null")
            return null
        }
        // Tags every local description this connection emits: an initiator signals "offer", a
        // responder "answer".
        val type = if (initiator) "offer" else "answer"

        peerConnection.onLocalDescription { sdp ->
            if (closed) return@onLocalDescription
            val map = mapOf("type" to type, "sdp" to sdp)
            // Round-trips through JSON to get a JsonObject such as {"type":"offer","sdp":...}; an
            // empty object is used if serialization yields null.
            val jSignal = map.toJsonString()?.let { GsonHelper.fromJson(it, JsonObject::class.java) }
                    ?: JsonObject()
            if (listener != null) {
                listener!!.onSignal(jSignal)
            } else {
                pendingSignals.add(jSignal)
            }
        }
        // Bound before any remote description is set, so early state changes and candidates are
        // not missed.
        bindConnection(peerConnection)

        if (initiator) {
            var channel: DataChannel? = null
            try{
                channel = peerConnection.createDataChannel(label)
            } catch (e: Exception) {
                Logger.error(StringWriter().also { e.printStackTrace(PrintWriter(it)) }.toString())
                Logger.error(offer)
            }
            if (channel == null) {
                Logger.error("$label datachannel == null")
                peerConnection.close()
                return null
            }
            dataChannel = channel
            bindDataChannel(channel)
        } else if (offer != null) {
            try {
                peerConnection.setRemoteDescription(offer)
            } catch (e: Exception) {
                Logger.error(StringWriter().also { e.printStackTrace(PrintWriter(it)) }.toString())
                Logger.error(offer)
                peerConnection.close()
                return null
            }
            // A responder does not create the channel; it adopts the one the remote side opens and
            // binds it the same way.
            peerConnection.onDataChannel { channel ->
                if (channel == null) return@onDataChannel
                dataChannel = channel
                bindDataChannel(channel)
            }
        }
        return peerConnection
    }

    fun bindDataChannel(channel: DataChannel) {
        // Buffered amount threshold in bytes; the low-buffer handler rechecks against the same
        // 65536.
        channel.setBufferedAmountLowThreshold(65536)
        val dataChannelCallback = DataChannelCallback(this)
        channel.onMessage(dataChannelCallback)
        channel.onBufferedAmountLow {
            if (bufferedAmountLowCallback != null) {
                // A null data channel counts as 0 buffered bytes and fires. With 70000 bytes
                // buffered the callback is kept; with 60000 it fires once with true.
                if (dataChannel?.bufferedAmount() ?: 0 <= 65536) {
                    val tempCallback = bufferedAmountLowCallback
                    bufferedAmountLowCallback = null
                    tempCallback?.invoke(true)
                }
            }
        }
        channel.onOpen {
            // An open channel marks the peer usable even if ICE has not reported CONNECTED.
            connected = true
            pendingSignals.clear()
            listener?.peerChannelDidOpen()
        }
        channel.onClosed {
            Logger.info("DataChannel closed $label")
            // Closing caused by dispose is not reported.
            if (disposed) return@onClosed
            connected = false
            listener?.peerChannelDidClose()
        }
        channel.onError { error ->
            Logger.error("datachannel error $label $error")
        }
    }

    fun bindConnection(peerConnection: PeerConnection) {
        peerConnection.onStateChange { state ->
            if (closed) return@onStateChange
            // DISCONNECTED is reported even after dispose, while FAILED and CLOSED are suppressed
            // once disposed.
            when (state) {
                IceState.CONNECTED -> connected = true
                IceState.DISCONNECTED -> {
                    connected = false
                    listener?.peerChannelDidDisconnect()
                }
                IceState.FAILED -> {
                    connected = false
                    if (disposed) return@onStateChange
                    listener?.peerChannelDidFail()
                }
                IceState.CLOSED -> {
                    if (P2PLogger.isDebugEnabled()) {
                        Logger.debug("$label CLOSED")
                    }
                    if (disposed) return@onStateChange
                    connected = false
                    listener?.peerChannelDidClose()
                }
                else -> {}
            }
        }
        peerConnection.onLocalCandidate { candidate, mid ->
            if (closed) return@onLocalCandidate
            // Candidates are signaled only before connecting. The result looks like
            // {"type":"candidate","candidate":{"sdpMLineIndex":0,"sdpMid":mid,"candidate":...}},
            // with the line index fixed at 0.
            if (!connected) {
                val candidateMap = mapOf(
                        "sdpMLineIndex" to 0,
                        "sdpMid" to mid,
                        "candidate" to candidate)
                val jCandidate = mapOf("candidate" to candidateMap, "type" to "candidate").toJsonString()
                        ?.let { GsonHelper.fromJson(it, JsonObject::class.java) }
                        ?: JsonObject()
                if (listener != null) {
                    listener!!.onSignal(jCandidate)
                } else {
                    pendingSignals.add(jCandidate)
                }
            } else if (P2PLogger.isDebugEnabled()){
                Logger.debug("$label already connected")
            }
        }
    }

    fun executeOnChannelThread(function: () -> Unit) {
        // The executor can shut down between this check and execute; the rejection is caught and
        // logged instead of thrown.
        if (closed || executor.isShutdown) return
        try {
            executor.execute { function() }
        } catch (e: Exception) {
            Logger.error(StringWriter().also { e.printStackTrace(PrintWriter(it)) }.toString())
        }
    }
}
