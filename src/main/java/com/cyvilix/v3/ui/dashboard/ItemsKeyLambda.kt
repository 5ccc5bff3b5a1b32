package com.cyvilix.v3.ui.dashboard

import com.cyvilix.v3.data.local.LiveStreamWithCategory
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/**
 * Adapts a per-item key function to the index-based form a lazy list asks for.
 */
class ItemsKeyLambda(
    val key: Function1<LiveStreamWithCategory, Any>,
    val items: List<LiveStreamWithCategory>
) : Lambda<Any>(1), Function1<Int, Any> {

    override fun invoke(index: Int): Any {
        // Throws IndexOutOfBoundsException when index is outside items, so items must be the same
        // list the row count came from.
        return key.invoke(items[index])
    }

}
