package com.alravo.core.signaling

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * A high level interface for managing signal connections.
 */
interface Signaling {
    /** Returns the name of this signal. */
    fun getSignalName(): String

    /** Returns `true` when the connection is closed. */
    fun isClosed(): Boolean

    /** Returns `true` when the connection is open and ready. */
    fun isOpen(): Boolean

    /** Starts the connection if not already connecting. */
    fun connect(): Boolean

    /** Closes the connection and stops polling. */
    fun close()

    /** Cleans up all resources used by the signal. */
    fun destroy()

    /** Attempts to reconnect if the signal is not currently open. */
    fun reconnect(name: String?): Boolean

    /**
     * Sends a signal to [remotePeerId]. Returns the name of the signal used.
     */
    fun sendSignal(remotePeerId: String, data: JsonObject, name: String?): String

    /**
     * Sends a batch of signal messages in one request when possible.
     */
    fun sendSignalBatch(remotePeerId: String, data: JsonArray, name: String?): String

    /** Sends a rejection message to [remotePeerId]. */
    fun sendReject(
        remotePeerId: String,
        reason: String?,
        fatal: Boolean,
        name: String?
    )

    /** Sets the listener that will be notified of events. */
    fun setListener(listener: SignalListener?)

    /** `true` if a connection attempt is in progress. */
    val connecting: Boolean

    /** `true` if the connection was closed normally. */
    val normalClosed: Boolean

    /** Returns `true` if the backup signal is connected. */
    fun isBackupConnected(): Boolean
}
