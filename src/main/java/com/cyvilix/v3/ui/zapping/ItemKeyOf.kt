/*
 * Turns an item-to-key function into an index-to-key one; an index outside items throws.
 */
package com.cyvilix.v3.ui.zapping

import kotlin.jvm.functions.Function1

private class ItemKeyOf(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any = key(items[index])
}
