/*
 * Turns a grid index into the stable key of that list item.
 */
package com.cyvilix.v3.ui.profile

internal class GenreGridKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
