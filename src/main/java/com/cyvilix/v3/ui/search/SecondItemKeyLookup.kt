/*
 * Maps a list index to the key that the given function computes for that item, in the same way as
 * ItemKeyLookup.
 */
package com.cyvilix.v3.ui.search

internal class SecondItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(items[index])
}
