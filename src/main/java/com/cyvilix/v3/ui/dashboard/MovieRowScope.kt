package com.cyvilix.v3.ui.dashboard

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.internal.composableLambdaInstance
import com.cyvilix.v3.data.local.VodStreamWithCategory

class MovieRowScope(
    private val items: List<VodStreamWithCategory>,
    private val onOpenMovie: (streamId: Int) -> Unit
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyRowScope: LazyListScope) {
        val list = items
        // Keying by row id keeps each card's state attached to its movie when rows reorder.
        val key: Function1<VodStreamWithCategory, Any> = VodStreamIdSelector()
        val openMovie = onOpenMovie
        val contentType = MovieRowNoKey()
        // Key, content type and content all read the same list, so index i refers to one row in
        // every callback.
        lazyRowScope.items(list.size, if (key != null) MovieRowKey(key, list) else null, MovieRowContentType(contentType, list), composableLambdaInstance(-632812321, true, MovieRowItemContent(list, openMovie)))
    }
}
