package com.alravo.core.signaling

import com.google.gson.JsonArray

/**
 * Events of HTTP long-polling signaling; [onOpen] gives the server's protocol version.
 */
interface PollingListener {
    fun onOpen(version: Int)
    fun onMessage(msgs: JsonArray)
    /**
     * exception may be null, so handlers must not assume a cause.
     */
    fun onError(exception: Exception?)
    fun onClose()
}
