package com.cyvilix.v3.ui.profile

/**
 * Content type function that gives every item the same, null content type.
 */
internal object AvatarGridNullContentType : (Any?) -> Nothing? {
    /**
     * Every cell shares one type, so any cell can be reused for any item.
     */
    override fun invoke(item: Any?): Nothing? = null
}
