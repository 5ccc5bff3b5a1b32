/*
 * Hands each binary or text message from the data channel library to the owning PeerChannel's
 * thread as a message object, and drops any message that arrives while the channel is not
 * connected.
 */
package com.alravo.core.p2p

import com.cdnbye.libdc.DcMessageCallback

internal class DataChannelCallback(private val channel: PeerChannel) : DcMessageCallback {

    override fun onBinary(msg: ByteArray) {
        if (!channel.connected)
            return

        channel.executeOnChannelThread(
            PeerChannelBinaryMessage(
                channel,
                msg
            )
        )
    }

    override fun onText(msg: String) {
        if (!channel.connected)
            return

        channel.executeOnChannelThread(
            PeerChannelTextMessage(
                channel,
                msg
            )
        )
    }
}
