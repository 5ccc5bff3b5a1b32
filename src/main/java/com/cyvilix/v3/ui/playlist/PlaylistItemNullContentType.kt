package com.cyvilix.v3.ui.playlist

/** Default `contentType` for playlist items: every item gets a null content type. */
internal object PlaylistItemNullContentType : (Any?) -> Any? {
    /**
     * Returning null gives every item the same, shared content type.
     */
    override fun invoke(item: Any?): Any? = null
}
