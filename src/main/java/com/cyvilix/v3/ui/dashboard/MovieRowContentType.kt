/*
 * Adapts a per-item content-type function to the index-based form that LazyListScope.items
 * expects, so an index outside items throws.
 */
package com.cyvilix.v3.ui.dashboard

import com.cyvilix.v3.data.local.VodStreamWithCategory

class MovieRowContentType(
    private val contentType: (VodStreamWithCategory) -> Any?,
    private val items: List<VodStreamWithCategory>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
