/*
 * Stand-in for the P2P tracker and signaling servers the engine announces to (their real
 * addresses are hidden in the engine and are not used). One loopback HTTP server answers the
 * engine's POST /channel, /channel/{channel}/node/{id}/peers and /channel/{channel}/node/{id}/stats
 * as the engine sends and expects them, and relays signals between peers over a WebSocket at
 * /ws?id={id}. Peers that announce the same channel get each other.
 */
package com.alravo.standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.BufferedInputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class TrackerStandIn : Closeable {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val workers = Executors.newCachedThreadPool { Thread(it, "tracker-standin").apply { isDaemon = true } }
    private val channels = ConcurrentHashMap<String, MutableSet<String>>()
    private val sockets = ConcurrentHashMap<String, SignalSocket>()

    /** Every stats report received, as the engine sent it. */
    val statsReports = CopyOnWriteArrayList<JsonObject>()

    val port: Int get() = server.localPort
    val announceUrl: String get() = "http://127.0.0.1:$port"
    val signalUrl: String get() = "ws://127.0.0.1:$port/ws"

    fun start(): TrackerStandIn {
        Thread({
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (e: Exception) { break }
                workers.execute { handle(socket) }
            }
        }, "tracker-standin-accept").apply { isDaemon = true }.start()
        return this
    }

    override fun close() {
        try { server.close() } catch (_: Exception) {}
        sockets.values.forEach { it.close() }
        workers.shutdownNow()
    }

    private fun handle(socket: Socket) {
        try {
            val input = BufferedInputStream(socket.getInputStream())
            val requestLine = readLine(input) ?: return socket.close()
            val headers = HashMap<String, String>()
            while (true) {
                val line = readLine(input) ?: break
                if (line.isEmpty()) break
                val colon = line.indexOf(':')
                if (colon > 0) headers[line.substring(0, colon).trim().lowercase()] = line.substring(colon + 1).trim()
            }
            val target = requestLine.split(" ").getOrElse(1) { "/" }
            val path = target.substringBefore('?')
            // Only the Upgrade header is checked here, whereas a WebSocket server also requires
            // Connection: Upgrade, Sec-WebSocket-Version 13 and a key.
            if (headers["upgrade"].equals("websocket", true) && path == "/ws") {
                val id = query(target)["id"] ?: return socket.close()
                upgrade(socket, input, headers["sec-websocket-key"] ?: "", id)
                return
            }
            val length = headers["content-length"]?.toIntOrNull() ?: 0
            // The body is read only by Content-Length, so a chunked body, which an HTTP/1.1 server
            // must accept, is left unread and handled as an empty object.
            val body = ByteArray(length).also { DataInputStream(input).readFully(it) }
            val json = try { JsonParser.parseString(String(body)).asJsonObject } catch (e: Exception) { JsonObject() }
            val reply = route(path, json)
            val out = socket.getOutputStream()
            val status = if (reply == null) "404 Not Found" else "200 OK"
            val bytes = (reply?.toString() ?: "").toByteArray()
            // Every request gets its own connection, closed after one reply, where an HTTP/1.1
            // server keeps connections alive by default.
            out.write("HTTP/1.1 $status\r\nContent-Type: application/json\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n".toByteArray())
            out.write(bytes)
            out.flush()
            socket.close()
        } catch (e: Exception) {
            try { socket.close() } catch (_: Exception) {}
        }
    }

    private fun route(path: String, body: JsonObject): JsonObject? {
        val parts = path.trim('/').split('/')
        return when {
            parts == listOf("channel") -> announce(body)
            parts.size == 5 && parts[0] == "channel" && parts[2] == "node" && parts[4] == "peers" ->
                ok(JsonObject().apply { add("peers", peersOf(parts[1], parts[3], body.getAsJsonArray("exclusions"))) })
            parts.size == 5 && parts[0] == "channel" && parts[2] == "node" && parts[4] == "stats" -> {
                statsReports += body
                JsonObject().apply { addProperty("ret", 0) }
            }
            else -> null
        }
    }

    private fun announce(body: JsonObject): JsonObject {
        val channel = body.get("channel")?.asString ?: ""
        val ts = body.get("ts")?.asLong ?: 0L
        val id = UUID.randomUUID().toString().replace("-", "").substring(0, 12)
        val peers = peersOf(channel, id, null)
        channels.getOrPut(channel) { ConcurrentHashMap.newKeySet() }.add(id)
        return ok(JsonObject().apply {
            addProperty("id", id)
            addProperty("v", verificationCode(channel, id, ts))
            addProperty("report_interval", 20)
            add("peers", peers)
            addProperty("min_conns", 8)
            addProperty("signal", signalUrl)
        })
    }

    private fun peersOf(channel: String, self: String, exclusions: JsonArray?): JsonArray {
        val excluded = exclusions?.map { it.asString }?.toSet() ?: emptySet()
        return JsonArray().apply {
            channels[channel].orEmpty().filter { it != self && it !in excluded }.take(20).forEach { peer ->
                add(JsonObject().apply { addProperty("id", peer) })
            }
        }
    }

    private fun ok(data: JsonObject) = JsonObject().apply {
        addProperty("ret", 0)
        add("data", data)
    }

    /** The check value the engine verifies in every channel reply. */
    private fun verificationCode(channel: String, id: String, ts: Long): String {
        val mac = Mac.getInstance("HmacMD5")
        mac.init(SecretKeySpec("3.14.0".toByteArray(), "HmacMD5"))
        val digest = mac.doFinal((channel + id + ts + CHECK_SECRET).toByteArray())
        return digest.joinToString("") { "%02x".format(it) }.substring(0, 8)
    }

    private fun upgrade(socket: Socket, input: InputStream, key: String, id: String) {
        val accept = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()),
        )
        val out = socket.getOutputStream()
        out.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n".toByteArray())
        out.flush()
        val client = SignalSocket(socket, out)
        sockets.put(id, client)?.close()
        try {
            while (true) {
                val (opcode, payload) = readFrame(input) ?: break
                // The FIN bit is never checked and opcode 0 is ignored, so a fragmented message
                // reaches relay only as its first fragment, unlike the WebSocket protocol, which
                // joins fragments into one message.
                when (opcode) {
                    1 -> relay(id, String(payload))
                    8 -> { client.send(8, payload); break }
                    9 -> client.send(10, payload)
                }
            }
        } catch (e: Exception) {
            // connection lost
        }
        sockets.remove(id, client)
        client.close()
    }

    /** Passes a signal or reject to its peer; a signal for an absent peer is answered with no data. */
    private fun relay(from: String, text: String) {
        val msg = try { JsonParser.parseString(text).asJsonObject } catch (e: Exception) { return }
        val action = msg.get("action")?.asString ?: return
        val to = (msg.get("to_peer_id") ?: msg.get("to"))?.asString ?: return
        val target = sockets[to]
        val items = if (action == "signals") msg.getAsJsonArray("data").map { it } else listOf(msg.get("data"))
        for (data in items) {
            val out = JsonObject().apply {
                addProperty("action", if (action == "signals") "signal" else action)
                addProperty("from_peer_id", from)
                if (data != null && !data.isJsonNull) add("data", data)
                msg.get("reason")?.let { add("reason", it) }
                msg.get("fatal")?.let { add("fatal", it) }
            }
            if (target != null) {
                target.send(1, out.toString().toByteArray())
            } else if (action != "reject") {
                sockets[from]?.send(1, JsonObject().apply {
                    addProperty("action", "signal")
                    addProperty("from_peer_id", to)
                }.toString().toByteArray())
            }
        }
    }

    private class SignalSocket(val socket: Socket, val out: OutputStream) {
        @Synchronized
        fun send(opcode: Int, payload: ByteArray) {
            try {
                out.write(0x80 or opcode)
                when {
                    payload.size < 126 -> out.write(payload.size)
                    payload.size < 65536 -> { out.write(126); out.write(payload.size shr 8); out.write(payload.size and 0xff) }
                    else -> { out.write(127); for (i in 7 downTo 0) out.write(((payload.size.toLong() shr (8 * i)) and 0xff).toInt()) }
                }
                out.write(payload)
                out.flush()
            } catch (e: Exception) {
                close()
            }
        }

        fun close() {
            try { socket.close() } catch (_: Exception) {}
        }
    }

    private fun readFrame(input: InputStream): Pair<Int, ByteArray>? {
        val b0 = input.read()
        val b1 = input.read()
        if (b0 < 0 || b1 < 0) return null
        var length = (b1 and 0x7f).toLong()
        if (length == 126L) length = ((input.read() shl 8) or input.read()).toLong()
        else if (length == 127L) { length = 0; repeat(8) { length = (length shl 8) or input.read().toLong() } }
        val mask = if (b1 and 0x80 != 0) ByteArray(4).also { DataInputStream(input).readFully(it) } else null
        // A 64-bit length beyond Int range, which WebSocket allows, is cut down by toInt here.
        val payload = ByteArray(length.toInt()).also { DataInputStream(input).readFully(it) }
        if (mask != null) for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
        return (b0 and 0x0f) to payload
    }

    private fun readLine(input: InputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val b = input.read()
            if (b == -1) return if (sb.isEmpty()) null else sb.toString()
            if (b == '\n'.code) return sb.toString().trimEnd('\r')
            sb.append(b.toChar())
        }
    }

    private fun query(target: String): Map<String, String> =
        target.substringAfter('?', "").split('&').filter { '=' in it }.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    companion object {
        /** The shared secret of the engine's channel-reply check (TrackerClient.handleChannelMsg). */
        private const val CHECK_SECRET = "j<nb&)#9!*@A+"
    }
}
