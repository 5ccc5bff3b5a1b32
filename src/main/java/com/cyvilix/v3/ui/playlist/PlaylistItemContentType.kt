/*
 * Turns a per-item content-type function into an index lookup over items.
 */
package com.cyvilix.v3.ui.playlist

internal class PlaylistItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
