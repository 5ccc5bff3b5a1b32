package com.cyvilix.v3.ui.dashboard

import com.cyvilix.v3.data.local.LiveStreamWithCategory
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/**
 * Adapts a per-item content-type function to the index-based form a lazy list asks for.
 */
class ItemsContentTypeLambda(
    val contentType: Function1<LiveStreamWithCategory, Any?>,
    val items: List<LiveStreamWithCategory>
) : Lambda<Any?>(1), Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        // Throws IndexOutOfBoundsException when index is outside items; a null result is passed
        // through unchanged.
        return contentType.invoke(items[index])
    }

}
