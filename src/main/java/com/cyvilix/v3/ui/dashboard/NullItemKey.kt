package com.cyvilix.v3.ui.dashboard

private object NullItemKey : (Any?) -> Nothing? {
    /**
     * Always null, so lazy lists fall back to position-based keys.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
