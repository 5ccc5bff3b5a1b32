/*
 * On each stats tick, does nothing once the client is closed. In live mode it stops the client if
 * more than 300000 ms have passed since scheduler.startTime, and otherwise calls
 * reportStats(false).
 */
package com.alravo.core.tracking

import com.alravo.core.logger.Logger
import com.alravo.core.logger.P2PLogger

internal class ChannelStatsReport(private val cli: TrackerClient) : (() -> Unit) {
    override fun invoke() {
        if (cli.closed) {
            return
        }
        if (P2PLogger.isDebugEnabled()) {
            Logger.debug("---stats report----")
        }
        if (cli.isLive &&
            System.currentTimeMillis() - cli.scheduler.startTime > 300000L) {
            Logger.warn("no media load for 300000 ms detected, stop p2p")
            cli.stop()
            return
        }
        cli.reportStats(false)
    }
}
