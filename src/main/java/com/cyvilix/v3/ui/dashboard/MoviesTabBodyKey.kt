/*
 * Maps a list index to its entry's key through the given key function.
 */
package com.cyvilix.v3.ui.dashboard

class MoviesTabBodyKey(
    private val key: (Any?) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
