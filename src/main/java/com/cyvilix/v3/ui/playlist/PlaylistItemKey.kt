/*
 * Turns a per-item key function into an index lookup.
 */
package com.cyvilix.v3.ui.playlist

internal class PlaylistItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
