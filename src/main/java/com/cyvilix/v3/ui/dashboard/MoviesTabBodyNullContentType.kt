package com.cyvilix.v3.ui.dashboard

// Default item content type: none.
class MoviesTabBodyNullContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, which means one shared content type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
