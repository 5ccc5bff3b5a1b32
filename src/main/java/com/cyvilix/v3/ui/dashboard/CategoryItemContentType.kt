package com.cyvilix.v3.ui.dashboard

import com.cyvilix.v3.data.local.SeriesWithCategory

/**
 * Tipo de contenido de cada elemento por índice: aplica `contentType` al
 * elemento de esa posición.
 */
class CategoryItemContentType(
    private val contentType: (SeriesWithCategory) -> Any?,
    private val series: List<SeriesWithCategory>,
) : (Int) -> Any? {
    /**
     * Index must lie within series; items sharing a content type may reuse each other's
     * composition.
     */
    override fun invoke(index: Int): Any? = contentType(series[index])
}
