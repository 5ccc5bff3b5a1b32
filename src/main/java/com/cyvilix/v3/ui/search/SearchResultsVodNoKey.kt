package com.cyvilix.v3.ui.search

/**
 * Always returns null for any item, so no key is supplied.
 */
internal object SearchResultsVodNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
