package com.cyvilix.v3.ui.zapping

import kotlin.jvm.functions.Function1

/**
 * Gives the same null content type for every item.
 */
private object NullItemContentType : Function1<Any?, Any?> {
    /**
     * Private at top level, so only code in this file can use it.
     */
    override fun invoke(item: Any?): Any? = null
}
