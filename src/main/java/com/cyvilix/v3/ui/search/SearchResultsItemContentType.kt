/*
 * Adapts a per-hit content-type function into a lookup by index over a fixed list.
 */
package com.cyvilix.v3.ui.search

internal class SearchResultsItemContentType(
    private val contentType: (SearchHit) -> Any?,
    private val items: List<SearchHit>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
