/*
 * Receives WebSocket events for a WsSignaling and forwards them to its listener. Both open and
 * close clear the connecting flag. Close codes in the private-use range shut down the whole
 * signaling; other codes just report close. A failure that is not a SocketException starts HTTP
 * polling, by sending the hello POST, when the signal was not closed normally and polling is idle.
 * The first failure other than EOF is also emitted once as an EngineException.
 */
package com.alravo.core.signaling

import com.alravo.core.logger.Logger
import com.alravo.core.utils.GsonHelper
import com.alravo.core.utils.JsonFields
import com.google.gson.JsonObject
import com.alravo.core.utils.EngineException
import com.alravo.core.utils.ExceptionEmitterHolder
import com.alravo.core.utils.WsManager
import java.io.EOFException
import java.net.SocketException

class SignalWsListener(private val manager: WsSignaling) : WsManager.WebSocketListener() {
    override fun onOpen() {
        Logger.info("${manager.getSignalName()} signal ws connection opened")
        manager.connecting = false
        manager.listener?.onOpen()
    }

    override fun onMessage(text: String) {
        val msg = GsonHelper.fromJson(text, JsonObject::class.java) ?: return
        // A signals action bundles several signals in its data array and is unpacked, as on the
        // polling path.
        if (JsonFields.getString(msg, "action") == "signals") {
            WsSignaling.dispatchSignals(manager, JsonFields.getJsonArray(msg, "data"))
        } else {
            manager.listener?.onMessage(msg, manager.getSignalName())
        }
    }

    override fun onSocketClosed(code: Int, reason: String) {
        Logger.info("${manager.getSignalName()} signal ws connection closed, code:$code, reason:$reason")
        // 4000–4999 is the WebSocket private-use range. For example, code 4001 calls close(),
        // which stops polling and sets normalClosed so later failures start no fallback; code 1000
        // only reports onClose.
        if (code in 4000..4999) {
            manager.close()
        } else {
            manager.listener?.onClose()
        }
        manager.connecting = false
    }

    override fun onSocketFailure(t: Throwable) {
        Logger.warn("${manager.getSignalName()} signal ws connection failed, reason: ${t.message}")
        if (t is SocketException) return
        if (!manager.normalClosed && !manager.polling.running) {
            Logger.info("${manager.getSignalName()} start polling")
            val poller = manager.polling
            // An earlier stop() leaves closed true, and both poll() and the hello callback give up
            // while it is set.
            poller.closed = false
            val req = poller.buildRequest(true, true, "")
            val cb = PollingOpenCallback(poller) { poller.poll() }
            poller.client.newCall(req).enqueue(cb)
            poller.listener = SignalPollingListener(manager)
        }
        // errorReported keeps this to one emission per WsSignaling; EOFException is never emitted.
        if (!manager.errorReported && t !is EOFException) {
            ExceptionEmitterHolder.getInstance().emit(EngineException(t))
            manager.errorReported = true
        }
    }
}
