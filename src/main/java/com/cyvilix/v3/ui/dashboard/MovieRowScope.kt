/*
 * Builds the LazyRow content as one item per movie, keyed by row id, with no content type, each
 * drawn by MovieRowItemContent.
 */
package com.cyvilix.v3.ui.dashboard

import androidx.compose.foundation.lazy.LazyListScope
import com.cyvilix.v3.data.local.VodStreamWithCategory

class MovieRowScope(
    private val items: List<VodStreamWithCategory>,
    private val onOpenMovie: (streamId: Int) -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(lazyRowScope: LazyListScope) {
        val key: (VodStreamWithCategory) -> Any = VodStreamIdSelector()
        val contentType = MovieRowNullContentType()
        // Compose requires unique keys, so duplicate ids among items make this throw.
        lazyRowScope.items(items.size, MovieRowKey(key, items), MovieRowContentType(contentType, items)) { index ->
            MovieRowItemContent(items, onOpenMovie)(this, index)
        }
    }
}
