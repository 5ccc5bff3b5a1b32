package com.cyvilix.v3.ui.dashboard

// Default content type: every item maps to null.
object NullItemKey : (Any?) -> Any? {
    /**
     * Always null, so lazy lists fall back to position-based keys and all items share one content
     * type.
     */
    override fun invoke(item: Any?): Any? = null
}
