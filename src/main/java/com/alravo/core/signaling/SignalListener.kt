package com.alravo.core.signaling

import com.google.gson.JsonObject

/**
 * Events of a signaling connection; [onMessage] names the signal that carried the message.
 */
interface SignalListener {
    /**
     * name is the signal that carried the message and may be null.
     */
    fun onMessage(msg: JsonObject, name: String?)
    fun onOpen()
    fun onClose()
}
