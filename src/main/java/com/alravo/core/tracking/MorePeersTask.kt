/*
 * Clears morePeersScheduled first so a later run can be scheduled. It then does nothing if the
 * client is closed or the server is not connected. While data channels are fewer than targetConns,
 * it prunes unconnected channels, gathers shared peers, may request more peers, and then connects
 * the pending peers.
 */
package com.alravo.core.tracking

import com.alravo.core.logger.Logger
import java.io.PrintWriter
import java.io.StringWriter

internal class MorePeersTask(private val cli: TrackerClient) : (() -> Unit) {

    override fun invoke() {
        cli.morePeersScheduled = false
        if (cli.closed || !cli.serverConnected) {
            return
        }
        if (cli.dataChannels.size < cli.targetConns) {
            cli.removeUnconnectedChannels()
            cli.gatherSharedPeers()

            val peersNum = cli.scheduler.peerCount
            val pendingNumber = cli.pendingPeers.size
            val signaling = cli.signaling
            // Requests more peers only when below minConns and the pending peers would not push
            // the total past targetConns. With minConns 3, targetConns 8, 2 peers and 5 pending, 7
            // ≤ 8, so the request is sent. With 7 pending, 9 > 8, so it is skipped.
            if (peersNum < cli.minConns && (pendingNumber == 0 || peersNum + pendingNumber <= cli.targetConns) && signaling != null && signaling.isOpen()) {
                try {
                    cli.sendPeersRequest()
                } catch (e: Exception) {
                    val sw = StringWriter()
                    val pw = PrintWriter(sw)
                    e.printStackTrace(pw)
                    Logger.warn("doPeersReq${sw}")
                }
            } else {
                Logger.info("skip requestMorePeers peersNum $peersNum try peers $pendingNumber")
            }
            // Runs on both branches, including when sendPeersRequest failed.
            cli.connectPendingPeers()
        }
    }
}
