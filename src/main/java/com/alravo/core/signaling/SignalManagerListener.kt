/*
 * Forwards one signal's events to a SignalManager's listener. The manager's opened flag turns
 * repeated open reports into a single onOpen. Close is passed on only once the manager as a whole
 * is no longer open.
 */
package com.alravo.core.signaling

import com.google.gson.JsonObject

class SignalManagerListener(private val manager: SignalManager) : SignalListener {
    override fun onClose() {
        if (manager.opened && !manager.isOpen()) {
            manager.opened = false
            manager.listener?.onClose()
        }
    }
    override fun onMessage(msg: JsonObject, name: String?) {
        manager.listener?.onMessage(msg, name)
    }
    override fun onOpen() {
        manager.connecting = false
        if (!manager.opened) {
            manager.opened = true
            manager.listener?.onOpen()
        }
    }
}
