/*
 * Turns an item-to-content-type function into an index-based one by looking up items[index].
 */
package com.cyvilix.v3.ui.zapping

import kotlin.jvm.functions.Function1

private class ItemContentTypeOf(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
