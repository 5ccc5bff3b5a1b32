/*
 * Stand-in for libdc's native DataChannel (com.cdnbye.libdc), which is not served by any registry.
 * Text and binary messages travel as length-prefixed frames over the loopback socket that
 * PeerConnection opened; sends are queued on a writer thread so bufferedAmount and the
 * buffered-amount-low event behave as the engine expects. Only the members the engine calls are here.
 */
package com.cdnbye.libdc

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class DataChannel internal constructor(val label: String) {
    @Volatile private var socket: Socket? = null
    @Volatile private var output: DataOutputStream? = null
    @Volatile private var open = false
    @Volatile private var closed = false
    private var connection: PeerConnection? = null
    private val buffered = AtomicInteger(0)
    private var lowThreshold = 0
    private var writer: ExecutorService? = null

    @Volatile private var messageCallback: DcMessageCallback? = null
    @Volatile private var lowCallback: (() -> Unit)? = null
    @Volatile private var openCallback: (() -> Unit)? = null
    @Volatile private var closedCallback: (() -> Unit)? = null
    @Volatile private var errorCallback: ((String) -> Unit)? = null

    fun setBufferedAmountLowThreshold(threshold: Int) { lowThreshold = threshold }
    fun onMessage(callback: DcMessageCallback) { messageCallback = callback }
    fun onBufferedAmountLow(callback: () -> Unit) { lowCallback = callback }
    fun onOpen(callback: () -> Unit) { openCallback = callback }
    fun onClosed(callback: () -> Unit) { closedCallback = callback }
    fun onError(callback: (String) -> Unit) { errorCallback = callback }

    fun bufferedAmount(): Int = buffered.get()
    fun isOpen(): Boolean = open

    fun sendText(text: String) = send(0, text.toByteArray(Charsets.UTF_8))
    fun sendBinary(data: ByteArray) = send(1, data)

    fun close() {
        if (closed) return
        closeSilently()
        closedCallback?.invoke()
    }

    internal fun closeSilently() {
        closed = true
        open = false
        writer?.shutdownNow()
        try { socket?.close() } catch (_: Exception) {}
    }

    internal fun attach(s: Socket, pc: PeerConnection) {
        if (closed) return s.close()
        socket = s
        connection = pc
        output = DataOutputStream(s.getOutputStream().buffered())
        writer = Executors.newSingleThreadExecutor { Thread(it, "libdc-dc-write").apply { isDaemon = true } }
        open = true
        // Opened before reading starts, so no message reaches a channel its owner thinks closed.
        openCallback?.invoke()
        Thread({ readLoop(DataInputStream(s.getInputStream().buffered())) }, "libdc-dc-read").apply { isDaemon = true }.start()
    }

    private fun send(kind: Int, payload: ByteArray) {
        if (!open) throw IllegalStateException("DataChannel $label is not open")
        buffered.addAndGet(payload.size)
        writer!!.execute {
            try {
                output!!.apply {
                    writeByte(kind)
                    writeInt(payload.size)
                    write(payload)
                    flush()
                }
            } catch (e: Exception) {
                if (!closed) errorCallback?.invoke(e.message ?: "write failed")
            } finally {
                // This fires after every write that leaves the amount at or below the threshold,
                // even if it never rose above it, whereas WebRTC data channels fire it only when
                // the amount falls from above the threshold.
                if (buffered.addAndGet(-payload.size) <= lowThreshold) lowCallback?.invoke()
            }
        }
    }

    private fun readLoop(input: DataInputStream) {
        try {
            while (!closed) {
                val kind = input.readByte().toInt()
                val payload = ByteArray(input.readInt())
                input.readFully(payload)
                val callback = messageCallback ?: continue
                if (kind == 0) callback.onText(String(payload, Charsets.UTF_8)) else callback.onBinary(payload)
            }
        } catch (e: Exception) {
            // end of stream: the remote side went away
        }
        if (!closed) {
            closeSilently()
            closedCallback?.invoke()
            connection?.onChannelLost()
        }
    }
}
