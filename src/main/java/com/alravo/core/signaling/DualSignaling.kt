/*
 * Joins two SignalManager servers, main and backup, behind one Signaling. Connect, close and
 * listener changes go to both, while every send goes through pick, which prefers the named server,
 * then the other one if it is open, and otherwise still the preferred one. Status reads combine
 * the two: open when either is open, closed only when neither is.
 */
package com.alravo.core.signaling

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * Signaling through a main and a backup server. Signals go through the server the caller names
 * when it is open, otherwise through whichever is open; the name used is returned.
 */
class DualSignaling(
    mainAddrs: List<String>,
    backupAddrs: List<String>,
    mainQuery: String,
    backupQuery: String,
) : Signaling {
    private val main = SignalManager(mainAddrs, mainQuery, "main")
    private val backup = SignalManager(backupAddrs, backupQuery, "backup")

    override fun getSignalName(): String = "main"

    /**
     * A server without a socket counts as closed, so this is true only when each socket is closed
     * or absent.
     */
    override fun isClosed(): Boolean =
        main.wsSignaling?.isClosed() != false && backup.wsSignaling?.isClosed() != false

    override fun isOpen(): Boolean = main.isOpen() || backup.isOpen()

    override fun connect(): Boolean {
        main.connect()
        backup.connect()
        return true
    }

    override fun close() {
        main.close()
        backup.close()
    }

    override fun destroy() {
        main.listener = null
        backup.listener = null
        main.wsSignaling?.destroy()
        backup.wsSignaling?.destroy()
    }

    /**
     * Any name other than main or backup reconnects both. Clearing closed first lets a manager
     * reconnect after close. The result is true if at least one socket reported a reconnect.
     */
    override fun reconnect(name: String?): Boolean {
        val targets = when (name) {
            "main" -> listOf(main)
            "backup" -> listOf(backup)
            else -> listOf(main, backup)
        }
        var reconnected = false
        for (manager in targets) {
            manager.closed = false
            if (manager.wsSignaling?.reconnect(name) == true) reconnected = true
        }
        return reconnected
    }

    /**
     * Example: a name of null or main, with main down and backup open, gives the backup socket.
     * With both down the main socket is still returned and the send is left to it.
     */
    private fun pick(name: String?): WsSignaling? {
        val preferred = if (name == "backup") backup else main
        val other = if (preferred === main) backup else main
        return when {
            preferred.isOpen() -> preferred.wsSignaling
            other.isOpen() -> other.wsSignaling
            else -> preferred.wsSignaling
        }
    }

    /**
     * When the chosen server has no socket, the name asked for is returned, or main when none was
     * given.
     */
    override fun sendSignal(remotePeerId: String, data: JsonObject, name: String?): String =
        pick(name)?.sendSignal(remotePeerId, data, name) ?: (name ?: "main")

    override fun sendSignalBatch(remotePeerId: String, data: JsonArray, name: String?): String =
        pick(name)?.sendSignalBatch(remotePeerId, data, name) ?: (name ?: "main")

    override fun sendReject(remotePeerId: String, reason: String?, fatal: Boolean, name: String?) {
        pick(name)?.sendReject(remotePeerId, reason, fatal, name)
    }

    override fun setListener(listener: SignalListener?) {
        main.listener = listener
        backup.listener = listener
    }

    override val connecting: Boolean
        get() = main.wsSignaling?.connecting == true || backup.wsSignaling?.connecting == true

    /**
     * As in isClosed, a missing socket counts as closed normally.
     */
    override val normalClosed: Boolean
        get() = main.wsSignaling?.normalClosed != false && backup.wsSignaling?.normalClosed != false

    override fun isBackupConnected(): Boolean = backup.isOpen()
}
