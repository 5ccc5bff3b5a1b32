/*
 * Stand-in for libdc's native PeerConnection (com.cdnbye.libdc), which is not served by any
 * registry. Two peers really meet through the offer/answer exchange: the offerer listens on a
 * loopback TCP port named by the host candidate inside its offer, the answerer connects to it and
 * both sides check each other's ice-ufrag before the data channel opens. Callbacks run on the
 * connection's own thread, as native ones do. Only the members the engine calls are here.
 */
package com.cdnbye.libdc

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The configuration is kept but never read, so its ICE servers play no part, whereas a real
 * PeerConnection gathers candidates through them.
 */
class PeerConnection private constructor(val configuration: Configuration) {
    private val callbackThread = Executors.newSingleThreadExecutor { Thread(it, "libdc-pc").apply { isDaemon = true } }
    private val localUfrag = UUID.randomUUID().toString().replace("-", "").substring(0, 8)

    @Volatile private var localDescriptionCallback: ((String) -> Unit)? = null
    @Volatile private var localCandidateCallback: ((String, String) -> Unit)? = null
    @Volatile private var stateCallback: ((IceState) -> Unit)? = null
    @Volatile private var dataChannelCallback: ((DataChannel?) -> Unit)? = null

    @Volatile var localDescription: Description? = null
        private set
    @Volatile var gatheringStateComplete = false
        private set
    @Volatile private var signaling = SignalingState.STABLE
    @Volatile private var gathering = GatheringState.NEW
    @Volatile private var iceState = IceState.NEW
    @Volatile private var closed = false

    private var serverSocket: ServerSocket? = null
    private var channel: DataChannel? = null
    private var remoteUfrag: String? = null
    private var pendingSocket: Socket? = null
    private var pendingAnswerUfrag: String? = null
    @Volatile private var connecting = false

    fun onLocalDescription(callback: (String) -> Unit) { localDescriptionCallback = callback }
    fun onLocalCandidate(callback: (String, String) -> Unit) { localCandidateCallback = callback }
    fun onStateChange(callback: (IceState) -> Unit) { stateCallback = callback }
    fun onDataChannel(callback: (DataChannel?) -> Unit) { dataChannelCallback = callback }

    fun signalingState(): SignalingState = signaling
    fun gatheringState(): GatheringState = gathering
    fun state(): IceState = iceState

    /** The offering side: listens on a loopback port and describes it in the offer. */
    internal fun openDataChannel(label: String): DataChannel {
        check(!closed) { "PeerConnection is closed" }
        val dc = DataChannel(label)
        channel = dc
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        serverSocket = server
        val candidate = hostCandidate(server.localPort, "passive")
        val sdp = buildSdp("actpass", candidate)
        localDescription = Description(DescriptionType.OFFER, sdp)
        signaling = SignalingState.HAVELOCALOFFER
        // Gathering jumps from NEW to COMPLETE at once with one host candidate, where real
        // gathering passes through an in-progress state and finishes later.
        gathering = GatheringState.COMPLETE
        gatheringStateComplete = true
        emitLocal(sdp, candidate)
        Thread({ acceptLoop(server) }, "libdc-accept").apply { isDaemon = true }.start()
        return dc
    }

    /** The description is produced when the channel is opened or the offer applied; this only confirms it. */
    fun setLocalDescription(type: String) {
        val desc = localDescription ?: throw IllegalStateException("no local description")
        require(desc.type.name.equals(type, true)) { "local description is ${desc.type}, not $type" }
    }

    /** An offer when nothing was offered here, otherwise the answer to the local offer. */
    fun setRemoteDescription(sdp: String) {
        check(!closed) { "PeerConnection is closed" }
        val ufrag = Regex("a=ice-ufrag:(\\S+)").find(sdp)?.groupValues?.get(1)
            ?: throw IllegalArgumentException("remote description has no ice-ufrag")
        if (signaling == SignalingState.HAVELOCALOFFER) {
            synchronized(this) {
                remoteUfrag = ufrag
                signaling = SignalingState.STABLE
                val socket = pendingSocket
                if (socket != null) {
                    pendingSocket = null
                    completeOffer(socket, pendingAnswerUfrag)
                }
            }
            return
        }
        // An offer that arrives once a local description exists throws, so renegotiation, which
        // WebRTC allows, is not supported here.
        if (localDescription != null) throw IllegalStateException("remote offer in state $signaling")
        remoteUfrag = ufrag
        val candidate = hostCandidate(9, "active")
        val answer = buildSdp("active", candidate)
        localDescription = Description(DescriptionType.ANSWER, answer)
        gathering = GatheringState.COMPLETE
        gatheringStateComplete = true
        emitLocal(answer, candidate)
        parseCandidate(sdp)?.let { connectTo(it) }
    }

    /** A remote host candidate gives the answering side another address to reach the offerer. */
    fun addRemoteCandidate(candidate: String, mid: String) {
        check(!closed) { "PeerConnection is closed" }
        // Candidates other than host ones, such as srflx or relay, are rejected with
        // IllegalArgumentException here, though WebRTC accepts them.
        val address = parseCandidate(candidate) ?: throw IllegalArgumentException("bad candidate $candidate")
        if (localDescription?.type == DescriptionType.ANSWER && address.port != 9) connectTo(address)
    }

    fun close() {
        if (closed) return
        closed = true
        try { serverSocket?.close() } catch (_: Exception) {}
        synchronized(this) { try { pendingSocket?.close() } catch (_: Exception) {} }
        channel?.closeSilently()
        setState(IceState.CLOSED)
        callbackThread.shutdown()
    }

    private fun acceptLoop(server: ServerSocket) {
        while (!closed && iceState != IceState.CONNECTED) {
            val socket = try { server.accept() } catch (e: Exception) { return }
            try {
                socket.soTimeout = 10000
                val parts = readLine(socket)?.split(" ") ?: emptyList()
                if (parts.size < 3 || parts[0] != "LOOPBACK" || parts[1] != localUfrag) {
                    socket.close()
                    continue
                }
                socket.soTimeout = 0
                synchronized(this) {
                    if (remoteUfrag == null) {
                        pendingSocket = socket
                        pendingAnswerUfrag = parts[2]
                    } else {
                        completeOffer(socket, parts[2])
                    }
                }
            } catch (e: Exception) {
                try { socket.close() } catch (_: Exception) {}
            }
        }
    }

    private fun completeOffer(socket: Socket, answerUfrag: String?) {
        if (answerUfrag == null || answerUfrag != remoteUfrag) {
            socket.close()
            return
        }
        val dc = channel ?: return socket.close()
        socket.getOutputStream().apply { write("OK ${dc.label}\n".toByteArray()); flush() }
        try { serverSocket?.close() } catch (_: Exception) {}
        callbackThread.execute {
            // The state goes from NEW straight to CONNECTED with no checking step, unlike ICE,
            // which reports checking first.
            setStateNow(IceState.CONNECTED)
            dc.attach(socket, this)
        }
    }

    private fun connectTo(address: InetSocketAddress) {
        synchronized(this) {
            // Only one address is tried at a time, and after a success all later candidates are
            // ignored, unlike ICE, which checks every candidate pair.
            if (connecting) return
            connecting = true
        }
        Thread({
            try {
                val socket = Socket()
                socket.connect(address, 5000)
                socket.soTimeout = 15000
                socket.getOutputStream().apply { write("LOOPBACK $remoteUfrag $localUfrag\n".toByteArray()); flush() }
                val reply = readLine(socket)?.split(" ", limit = 2)
                if (reply == null || reply[0] != "OK" || closed) {
                    socket.close()
                    setState(IceState.FAILED)
                    return@Thread
                }
                socket.soTimeout = 0
                val dc = DataChannel(reply.getOrElse(1) { "" })
                channel = dc
                callbackThread.execute {
                    setStateNow(IceState.CONNECTED)
                    // The engine binds its handler right after applying the offer; wait for it briefly.
                    var waited = 0
                    while (dataChannelCallback == null && waited < 2000) { Thread.sleep(10); waited += 10 }
                    dataChannelCallback?.invoke(dc)
                    dc.attach(socket, this)
                }
            } catch (e: Exception) {
                synchronized(this) { connecting = false }
                if (!closed) setState(IceState.FAILED)
            }
        }, "libdc-connect").apply { isDaemon = true }.start()
    }

    internal fun onChannelLost() {
        if (!closed) setState(IceState.DISCONNECTED)
    }

    private fun readLine(socket: Socket): String? {
        // Byte by byte, so nothing after the line is taken from the stream the channel reads next.
        val input = socket.getInputStream()
        val sb = StringBuilder()
        while (true) {
            val b = input.read()
            if (b == -1) return null
            if (b == '\n'.code) return sb.toString()
            sb.append(b.toChar())
            if (sb.length > 512) return null
        }
    }

    private fun emitLocal(sdp: String, candidate: String) {
        callbackThread.execute {
            localDescriptionCallback?.invoke(sdp)
            localCandidateCallback?.invoke(candidate, "0")
        }
    }

    private fun setState(state: IceState) {
        try { callbackThread.execute { setStateNow(state) } } catch (_: Exception) { iceState = state }
    }

    private fun setStateNow(state: IceState) {
        if (iceState == state) return
        iceState = state
        stateCallback?.invoke(state)
    }

    private fun hostCandidate(port: Int, tcpType: String) =
        "candidate:1 1 tcp 2122260223 127.0.0.1 $port typ host tcptype $tcpType"

    private fun buildSdp(setup: String, candidate: String): String = listOf(
        "v=0",
        "o=- ${System.nanoTime()} 2 IN IP4 127.0.0.1",
        "s=-",
        "t=0 0",
        "a=group:BUNDLE 0",
        "m=application 9 UDP/DTLS/SCTP webrtc-datachannel",
        "c=IN IP4 0.0.0.0",
        "a=ice-ufrag:$localUfrag",
        "a=ice-pwd:${UUID.randomUUID().toString().replace("-", "")}",
        "a=setup:$setup",
        "a=mid:0",
        "a=sctp-port:5000",
        "a=$candidate",
    ).joinToString("\r\n") + "\r\n"

    private fun parseCandidate(text: String): InetSocketAddress? {
        val m = Regex("candidate:\\S+ \\d+ \\S+ \\d+ (\\S+) (\\d+) typ host").find(text) ?: return null
        return InetSocketAddress(m.groupValues[1], m.groupValues[2].toInt())
    }

    companion object {
        fun create(configuration: Configuration): PeerConnection = PeerConnection(configuration)
    }
}
