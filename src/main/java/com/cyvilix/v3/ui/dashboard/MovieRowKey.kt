/*
 * Turns a per-item key function into the index-based key lookup that keeps LazyRow item identity
 * stable.
 */
package com.cyvilix.v3.ui.dashboard

import com.cyvilix.v3.data.local.VodStreamWithCategory

class MovieRowKey(
    private val key: (VodStreamWithCategory) -> Any,
    private val items: List<VodStreamWithCategory>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
