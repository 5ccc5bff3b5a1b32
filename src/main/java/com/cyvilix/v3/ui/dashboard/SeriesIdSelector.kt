package com.cyvilix.v3.ui.dashboard

import com.cyvilix.v3.data.local.SeriesWithCategory

/**
 * List item key for series rows: the row's id.
 */
internal object SeriesIdSelector : (SeriesWithCategory) -> Any {
    /**
     * Row ids must be unique within the list, as lazy lists reject duplicate keys.
     */
    override fun invoke(it: SeriesWithCategory): Any = it.id
}
