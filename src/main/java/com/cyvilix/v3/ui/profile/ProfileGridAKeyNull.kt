package com.cyvilix.v3.ui.profile

/**
 * Key function that always returns null for every item.
 */
internal object ProfileGridAKeyNull : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
