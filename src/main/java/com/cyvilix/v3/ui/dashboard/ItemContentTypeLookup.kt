/*
 * Turns a per-item content-type function into a lookup by list position.
 */
package com.cyvilix.v3.ui.dashboard

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside the list throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
