package com.cyvilix.v3.ui.search

/**
 * Key function that returns null for every item, whatever it is given.
 */
internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
