package com.alravo.core.signaling

/**
 * One signaling server of [DualSignaling]: its socket (with polling fallback), whether it has
 * been opened, and the outer listener that hears its open and close once.
 */
class SignalManager(addrs: List<String>, query: String, name: String) {
    /**
     * Never null as built here, though callers still use safe calls on it.
     */
    val wsSignaling: WsSignaling? = WsSignaling(addrs, query, name)

    @Volatile
    var closed = false
    @Volatile
    var connecting = false
    @Volatile
    var opened = false
    var listener: SignalListener? = null

    init {
        wsSignaling?.setListener(SignalManagerListener(this))
    }

    fun isOpen(): Boolean = wsSignaling?.isOpen() == true

    /**
     * closed is cleared before ConnectAction runs, which undoes an earlier close.
     */
    fun connect() {
        closed = false
        ConnectAction(this).invoke()
    }

    /**
     * closed is set before the socket closes, so it is already true while the close takes effect.
     */
    fun close() {
        closed = true
        wsSignaling?.close()
    }
}
