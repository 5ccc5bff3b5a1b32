/*
 * Re-posts itself on the main handler every 50000 ms and runs checkConns on the shared executor.
 * checkConns walks the peers, and while the count is above minConns + 1 it closes peers whose data
 * or stats have gone quiet. Each peer still connected then gets a STATS message with the current
 * count, the level and shared peers built from the collectReadyPeers queue.
 */
package com.alravo.core.tracking

import com.alravo.core.logger.Logger
import com.alravo.core.utils.ExecutorHolder

class ConnectionChecker(private val client: TrackerClient) : Runnable {
    companion object {
        fun checkConns(client: TrackerClient) {
            Logger.info("start check conns")
            val dts = System.currentTimeMillis()
            val context = TrackerClient.appContext
            val queue = client.collectReadyPeers()
            var count = client.scheduler.peerCount
            // Iterates over a snapshot of the peer map, so changes to the map during the loop do
            // not affect the iteration.
            for (peer in ArrayList(client.scheduler.peerMap.peers.values)) {
                // Above the minimum connection count, drop peers without recent data exchange or stats
                if (count > client.minConns + 1) {
                    // The elapsed time uses integer seconds. A gap of 120999 ms gives 120, which
                    // is not over 120, but 121000 ms closes the peer. On the stats side, 103000 ms
                    // or more closes it.
                    if ((dts - peer.lastPieceReceivedTime) / 1000 > 120L || (dts - peer.lastStatsTime) / 1000 >= 103L) {
                        Logger.warn("close dead peer " + peer.remotePeerId + " currentTs " + dts + " dataExchangeTs " + peer.lastPieceReceivedTime + " gotStatsTs " + peer.lastStatsTime)
                        peer.connected = false
                        peer.sendClose(false)
                        // Lowering count lets the loop stop dropping peers once it reaches
                        // minConns + 1, and the lower total is reported to later peers.
                        --count
                        continue
                    }
                }
                if (peer.connected) {
                    val lv = TrackerClient.level
                    val map = LinkedHashMap<String, Any>()
                    map.put("event", "STATS")
                    map.put("total_conns", count)
                    map.put("level", lv)
                    map.put("shared_peers", client.buildPeerArray(queue, peer, dts))
                    peer.sendJson(map)
                }
            }
        }
    }

    override fun run() {
        ExecutorHolder.getInstance().execute {
            checkConns(client)
        }
        // The next check is posted here, right after the current one is handed to the executor, so
        // checks start roughly every 50 s however long each one takes.
        TrackerClient.mainHandler.postDelayed(this, 50000L)
    }
}
