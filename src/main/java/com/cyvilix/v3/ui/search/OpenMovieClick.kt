/*
 * Click handler that opens a movie by passing the row's stream id to the callback.
 */
package com.cyvilix.v3.ui.search

import com.cyvilix.v3.data.local.VodStreamWithCategory

internal class OpenMovieClick(
    private val onOpenMovie: (Int) -> Unit,
    private val row: VodStreamWithCategory,
) : () -> Unit {
    override fun invoke() {
        onOpenMovie(row.stream.streamId)
    }
}
