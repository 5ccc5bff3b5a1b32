/*
 * Keeps peers in a concurrent map keyed by string and lists those whose isAvailable check passes.
 */
package com.alravo.core.p2p;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

public final class PeerRegistry {
    public final ConcurrentHashMap<String, DataChannelPeer> peers = new ConcurrentHashMap<>();

    public final ArrayList<DataChannelPeer> getReadyPeers() {
        // A new list on each call, so callers may change it without touching the map.
        ArrayList<DataChannelPeer> readyPeers = new ArrayList<>(30);
        for (DataChannelPeer peer : peers.values()) {
            if (peer.isAvailable()) {
                readyPeers.add(peer);
            }
        }
        return readyPeers;
    }
}
