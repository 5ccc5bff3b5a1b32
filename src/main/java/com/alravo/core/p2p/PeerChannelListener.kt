/*
 * Callbacks a `PeerChannel` owner implements: signaling messages singly or batched, received JSON
 * or binary data-channel messages, and open, fail, close and disconnect events.
 */
package com.alravo.core.p2p

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.nio.ByteBuffer

interface PeerChannelListener {
    fun onSignal(json: JsonObject)
    fun onSignalBatch(json: JsonArray)
    fun peerChannelDidOpen()
    fun didReceiveJSONMessage(json: JsonObject)
    fun didReceiveBinaryMessage(data: ByteBuffer)
    fun peerChannelDidFail()
    fun peerChannelDidClose()
    fun peerChannelDidDisconnect()
}
