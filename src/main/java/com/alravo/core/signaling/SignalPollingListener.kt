/*
 * Turns HTTP polling events for a WsSignaling into calls on its SignalListener. Close and error
 * are passed on only while the WebSocket is not connected, so a live socket hides polling
 * shutdowns. Each poll delivers an array: items with action "signals" are unpacked through
 * dispatchSignals, and other items are forwarded whole. Opening stores the server's protocol
 * version, which the send methods use to choose field names and batching.
 */
package com.alravo.core.signaling

import com.google.gson.JsonArray
import com.alravo.core.logger.Logger
import com.alravo.core.utils.JsonFields

class SignalPollingListener(private val manager: WsSignaling) : PollingListener {
    override fun onClose() {
        if (!manager.wsManager.isWsConnected()) {
            manager.listener?.onClose()
        }
    }

    override fun onError(exception: Exception?) {
        if (!manager.wsManager.isWsConnected()) {
            exception?.let {
                Logger.error(it.stackTraceToString())
            }
            manager.listener?.onClose()
        }
    }

    /**
     * Without a listener, the whole polled array is dropped.
     */
    override fun onMessage(msgs: JsonArray) {
        manager.listener?.let { listener ->
            msgs.forEach { item ->
                val obj = item.asJsonObject
                if (JsonFields.getString(obj, "action") == "signals") {
                    WsSignaling.dispatchSignals(manager, JsonFields.getJsonArray(obj, "data"))
                } else {
                    listener.onMessage(obj, manager.getSignalName())
                }
            }
        }
    }

    override fun onOpen(version: Int) {
        manager.protocolVersion = version
        Logger.info("${manager.getSignalName()} polling opened, version ${manager.protocolVersion}")
        manager.connecting = false
        manager.listener?.onOpen()
    }
}
