/*
 * Click handler that passes the whole live-stream row to the play callback, not just an id.
 */
package com.cyvilix.v3.ui.search

import com.cyvilix.v3.data.local.LiveStreamWithCategory

internal class PlayLiveClick(
    private val onPlayLive: (LiveStreamWithCategory) -> Unit,
    private val row: LiveStreamWithCategory,
) : () -> Unit {
    override fun invoke() {
        onPlayLive(row)
    }
}
