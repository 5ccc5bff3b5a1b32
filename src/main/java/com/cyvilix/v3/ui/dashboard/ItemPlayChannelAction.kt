/*
 * Binds one channel to a play callback, so invoking it passes id, url and name in that order.
 */
package com.cyvilix.v3.ui.dashboard

import com.cyvilix.v3.data.local.M3uChannelEntity

private class ItemPlayChannelAction(
    private val onPlayChannel: (String, String, String) -> Unit,
    private val channel: M3uChannelEntity,
) : () -> Unit {
    override fun invoke() {
        onPlayChannel(channel.id, channel.url, channel.name)
    }
}
