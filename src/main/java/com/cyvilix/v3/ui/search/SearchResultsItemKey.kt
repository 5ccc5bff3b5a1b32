/*
 * Turns a per-hit key function into a lookup by list index.
 */
package com.cyvilix.v3.ui.search

internal class SearchResultsItemKey(
    private val key: (SearchHit) -> Any,
    private val items: List<SearchHit>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
