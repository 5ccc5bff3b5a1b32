/*
 * Resends the channel request unless the client has been closed.
 */
package com.alravo.core.tracking

internal class RetryAnnounceTask(
    private val cli: TrackerClient
) : (() -> Unit) {
    override fun invoke() {
        if (cli.closed) {
            return
        }
        cli.sendChannelRequest()
    }
}
