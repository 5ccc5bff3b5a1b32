/*
 * Content-type function that ignores its item and always returns null.
 */
package com.cyvilix.v3.ui.dashboard

object NullContentType : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? {
        return null
    }

}
