/*
 * Implements Signaling over one WsManager WebSocket, with an HttpPolling instance on the same
 * address as a fallback. SignalWsListener and SignalPollingListener write back into this object's
 * connecting, errorReported and protocolVersion fields and call its listener. Every send goes
 * through sendPayload. It prefers polling while polling runs, uses the socket if that is
 * connected, and otherwise drops the message. isOpen is true when either transport is up, and
 * isClosed only when both are down.
 */
package com.alravo.core.signaling

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.alravo.core.logger.Logger
import com.alravo.core.logger.P2PLogger
import com.alravo.core.tracking.TrackerClient
import com.alravo.core.utils.GsonHelper
import com.alravo.core.utils.HttpClientHolders
import com.alravo.core.utils.JsonFields
import com.alravo.core.utils.WsManager
import java.util.concurrent.TimeUnit

/**
 * A WebSocket based implementation of [Signaling] that falls back to HTTP polling
 * when the WebSocket connection fails.
 * @param domains     websocket server addresses
 * @param query       query string appended to the first address
 * @param signalName  name of this signal
 */
class WsSignaling(
    domains: List<String>,
    query: String,
    signalName: String
) : Signaling {
    /**
     * Also the lock for every read of state, which isClosed tests against -1 and isOpen and
     * reconnect against 1.
     */
    internal val wsManager: WsManager.Connection
    internal var listener: SignalListener? = null
    internal var errorReported: Boolean = false
    private val signalName: String = signalName
    override var normalClosed: Boolean = false
    override var connecting: Boolean = false
    /**
     * Remembers only the most recent peer, so back-to-back rejects to the same peer are sent once;
     * rejecting another peer in between allows it again.
     */
    private var lastRejectedPeer: String? = null
    @Volatile
    var protocolVersion: Int = 0
    internal val polling: HttpPolling

    companion object {
        /**
         * Items without an action become "signal", so the listener sees them like single signal
         * messages; the objects are changed in place.
         */
        internal fun dispatchSignals(ws: WsSignaling, msgs: JsonArray) {
            msgs.forEach { item ->
                val obj = item.asJsonObject
                if (!obj.has("action")) {
                    obj.addProperty("action", "signal")
                }
                ws.listener?.onMessage(obj, ws.signalName)
            }
        }
    }

    init {
        // Only the first domain carries the query; first() throws on an empty list.
        val signalUrl = domains.first() + query
        polling = HttpPolling(signalUrl)
        if (P2PLogger.isDebugEnabled()) {
            Logger.debug("websocket $signalName addr：$signalUrl")
        }
        // randomized reconnect delay between 15 and 60 seconds
        val delay = (15..60).random()
        // OkHttp sends a ping every 95 seconds and fails the socket if no pong returns.
        val client =  HttpClientHolders.getHttpClient().newBuilder()
            .pingInterval(95, TimeUnit.SECONDS).retryOnConnectionFailure(true)
            .build()
        // The seconds are passed as milliseconds, for example 20 becomes 20000; appContext must
        // already be set, or !! throws.
        wsManager = WsManager.Builder(TrackerClient.appContext!!)
            .setUrl(signalUrl)
            .setReconnectDelay(delay * 1000)
            .setBackoffMultiplier(1.3)
            .setClient(client)
            .setDomains(domains).build()
        wsManager.listener = SignalWsListener(this)
    }

    override fun getSignalName(): String = signalName

    override fun isBackupConnected(): Boolean {
        return false
    }

    /**
     * True only when the socket state is -1 and polling is not running.
     */
    override fun isClosed(): Boolean = synchronized(wsManager) {
        wsManager.state == -1
    } && !polling.running

    override fun isOpen(): Boolean {
        return (polling.running) || (synchronized(wsManager) {
            wsManager.state == 1
        })
    }

    /**
     * A signaling that is already closed is left untouched, including normalClosed.
     */
    override fun close() {
        if (isClosed()) {
            return
        }
        wsManager.stopConnect()
        polling.stop()
        normalClosed = true
    }
    override fun connect(): Boolean {
        // The flag is cleared by the listeners on open or close, so a second connect() before then
        // returns false.
        if (connecting) return false
        connecting = true
        wsManager.autoReconnect = false
        wsManager.connect()
        return true
    }

    /**
     * The listener is cleared first so close() reports nothing to it; stop() is called again
     * because close() returns early when already closed, and stop() still marks a pending hello as
     * closed.
     */
    override fun destroy() {
        listener = null
        close()
        polling.stop()
        polling.listener = null
    }

    /**
     * No attempt is made while the socket state is 1; clearing normalClosed lets a later failure
     * start polling again; name is unused.
     */
    override fun reconnect(name: String?): Boolean {
        if (synchronized(wsManager) { wsManager.state } == 1) {
            return false
        }
        normalClosed = false
        return connect()
    }

    /**
     * Protocol 50 and above address the peer as "to", lower versions as "to_peer_id"; before
     * polling opens, the version is 0. The name is returned even when nothing could be sent.
     */
    override fun sendSignal(remotePeerId: String, data: JsonObject, name: String?): String {
        val postData = linkedMapOf<String, Any>()
        if (protocolVersion >= 50) {
            postData["to"] = remotePeerId
        } else {
            postData["to_peer_id"] = remotePeerId
        }
        postData["action"] = "signal"
        postData["data"] = data
        sendPayload(postData)
        return signalName
    }

    override fun sendSignalBatch(remotePeerId: String, data: JsonArray, name: String?): String {
        // For example, three items at version 50 become one "signals" payload; one item, or any
        // count below version 50, goes out as separate signals.
        if (protocolVersion >= 50 && data.size() > 1) {
            val postData = linkedMapOf<String, Any>()
            postData["to"] = remotePeerId
            postData["action"] = "signals"
            postData["data"] = data
            sendPayload(postData)
        } else {
            data.forEach {
                val obj = it.asJsonObject
                sendSignal(remotePeerId, obj, name)
            }
        }
        return signalName
    }

    override fun sendReject(
        remotePeerId: String,
        reason: String?,
        fatal: Boolean,
        name: String?
    ) {
        if (this.lastRejectedPeer == remotePeerId) return
        lastRejectedPeer = remotePeerId
        val postData = linkedMapOf<String, Any>()
        postData["action"] = "reject"
        if (protocolVersion >= 50) {
            postData["to"] = remotePeerId
        } else {
            postData["to_peer_id"] = remotePeerId
        }
        // fatal is written only when true, and reason only when non-null.
        if (fatal) {
            postData["fatal"] = fatal
        }
        reason?.let {
            postData["reason"] = it
        }
        sendPayload(postData)
    }

    private fun sendPayload(payload: LinkedHashMap<String, Any>) {
        // While polling runs, each payload is queued; if no POST is in flight, the whole queue
        // goes out as one JSON array, and SendBatchCallback sends whatever arrives meanwhile.
        if (polling.running) {
            polling.pendingMessages.add(payload)
            if (!polling.sending) {
                // Taken one by one, so a payload queued meanwhile is sent now or left for the next
                // batch.
                val msgs = JsonArray().apply {
                    generateSequence { polling.pendingMessages.poll() }.forEach { add(GsonHelper.gson.toJsonTree(it)) }
                }
                polling.sending = true
                polling.client.newCall(
                    polling.buildRequest(
                        false,
                        true,
                        JsonFields.toJsonString(msgs)!!
                    )
                ).enqueue(SendBatchCallback(polling))
            }
        } else if (wsManager.isWsConnected()) {
            // With neither transport up, the payload is dropped.
            wsManager.send(JsonFields.toJsonString(payload)!!)
        }
    }

    override fun setListener(listener: SignalListener?) {
        this.listener = listener
    }
}
