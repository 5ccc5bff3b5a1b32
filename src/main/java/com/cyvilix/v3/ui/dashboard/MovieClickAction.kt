/*
 * Zero-argument click callback that passes the row's stream id to the open-movie handler.
 */
package com.cyvilix.v3.ui.dashboard

import com.cyvilix.v3.data.local.VodStreamWithCategory

class MovieClickAction(
    private val onOpenMovie: (streamId: Int) -> Unit,
    private val row: VodStreamWithCategory
) : () -> Unit {
    override fun invoke() {
        onOpenMovie(row.stream.streamId)
    }
}
