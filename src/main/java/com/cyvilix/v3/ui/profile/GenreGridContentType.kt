/*
 * Turns a grid index into the content type of that list item.
 */
package com.cyvilix.v3.ui.profile

internal class GenreGridContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
