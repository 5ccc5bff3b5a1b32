package com.cyvilix.v3.ui.profile

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Adapts a per-item span function to the index-based form; an index outside items throws.
 */
internal class ProfileGridASpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        span: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan =
        this.span(span, items[index])
}
