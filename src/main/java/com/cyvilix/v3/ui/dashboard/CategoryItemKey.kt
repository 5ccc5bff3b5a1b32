package com.cyvilix.v3.ui.dashboard

import com.cyvilix.v3.data.local.SeriesWithCategory

/**
 * Clave de cada elemento por índice: aplica `key` al elemento de esa posición.
 */
class CategoryItemKey(
    private val key: (SeriesWithCategory) -> Any,
    private val series: List<SeriesWithCategory>,
) : (Int) -> Any {
    /**
     * Index must lie within series; Compose throws if two series return the same key in one
     * row.
     */
    override fun invoke(index: Int): Any = key(series[index])
}
