package com.alravo.core.signaling;

public abstract class SignalingReconnector {

    /**
     * Reconnects the given signaling connection.
     */
    public static boolean reconnectSignaling(Signaling signaling) {
        // Passes null as the reconnect argument; the result is returned unchanged.
        return signaling.reconnect(null);
    }
}
