package com.cyvilix.v3.ui.dashboard

// Default content type: every item maps to null.
object NullItemKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
