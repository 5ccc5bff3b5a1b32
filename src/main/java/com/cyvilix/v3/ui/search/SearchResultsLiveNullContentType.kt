package com.cyvilix.v3.ui.search

/**
 * Always returns null for any item, so every item has the same content type.
 */
internal object SearchResultsLiveNullContentType : (Any?) -> Any? {
    /**
     * The argument is never read, so null items are accepted too.
     */
    override fun invoke(item: Any?): Any? = null
}
