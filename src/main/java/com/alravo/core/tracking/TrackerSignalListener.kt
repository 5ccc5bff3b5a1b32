/*
 * Routes messages from the signaling connection to TrackerClient. Signal messages go to
 * handleSignal and reject messages to rejectSignal, each keyed by the sender's peer id, and other
 * actions are dropped. When the connection opens, the tracker is marked connected, its
 * statsListener is notified through mainHandler, and pending peers are then connected.
 */
package com.alravo.core.tracking

import com.google.gson.JsonObject
import com.alravo.core.logger.Logger
import com.alravo.core.signaling.SignalListener
import com.alravo.core.utils.JsonFields
import com.alravo.core.utils.decompact.CompactSdpCodec

class TrackerSignalListener(private val tracker: TrackerClient) : SignalListener {
    override fun onMessage(msg: JsonObject, signalName: String?) {
        val action = JsonFields.getString(msg, "action")
        // The sender comes from from_peer_id, else from; with neither, the message is ignored.
        val fromPeerId = JsonFields.getString(msg, "from_peer_id") ?: JsonFields.getString(msg, "from") ?: return

        if (action == "signal") {
            var data: JsonObject? = null
            try {
                data = msg.getAsJsonObject("data")
            } catch (e: Exception) {
                // If data is a string, getAsJsonObject throws, so the string is decoded as compact
                // SDP instead; if that also fails, data stays null and is still passed on.
                val rawData = JsonFields.getString(msg, "data")
                try {
                    data = CompactSdpCodec.decodeCompactSdp(rawData)
                } catch (ex: Exception) {
                    Logger.log(ex.stackTraceToString())
                    Logger.log("raw: $rawData")
                }
            }
            tracker.handleSignal(fromPeerId, data, null, signalName)
        } else if (action == "reject") {
            val reason = JsonFields.getString(msg, "reason")
            // fatal reads as false when it is absent or unreadable.
            val fatal = JsonFields.getBoolean(msg, "fatal")
            tracker.rejectSignal(fromPeerId, reason, fatal)
        }
    }

    override fun onOpen() {
        tracker.serverConnected = true
        TrackerClient.mainHandler.post {
            tracker.statsListener?.onServerConnected(true)
        }
        // serverConnected is already true by the time this runs.
        tracker.connectPendingPeers()
    }

    override fun onClose() {
        // noop
    }
}
