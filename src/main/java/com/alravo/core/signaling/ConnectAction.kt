/*
 * A callable that asks the manager's WebSocket signaling to connect, unless the manager is closed
 * or already connecting.
 */
package com.alravo.core.signaling

internal class ConnectAction(
    private val manager: SignalManager
) : () -> Unit {
    override fun invoke() {
        if (!manager.closed && !manager.connecting) {
            manager.wsSignaling?.connect()
        }
    }
}
