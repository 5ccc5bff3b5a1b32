/*
 * Series row plus its category name, read from a join.
 */
package com.cyvilix.v3.data.local

import androidx.room.Embedded

data class SeriesWithCategory(
    @Embedded val series: SeriesEntity,
    val categoryName: String
) {
    val id get() = series.seriesId
}
