package com.cyvilix.v3.ui.search

/**
 * Content type function that returns null for every item, whatever it is given.
 */
internal object SearchResultsSeriesNullContentType : (Any?) -> Nothing? {
    /**
     * The Nothing? return type means null is the only possible result.
     */
    override fun invoke(item: Any?): Nothing? = null
}
