package com.cyvilix.v3.ui.dashboard

// Default item content type: none.
class MovieRowNullContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so all rows share one content type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
