package com.cyvilix.v3.ui.dashboard

import com.cyvilix.v3.data.local.LiveStreamWithCategory

/** Plays the channel of a MobileLiveTab row. */
class ChannelClickAction(
    private val onPlayChannel: (LiveStreamWithCategory) -> Unit,
    private val channel: LiveStreamWithCategory,
) : () -> Unit {
    /**
     * Plays the channel captured at construction on every call.
     */
    override fun invoke() {
        onPlayChannel(channel)
    }
}
