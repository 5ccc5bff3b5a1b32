/*
 * Renders one category strip of a lazy list. invoke takes the category at the given index, looks
 * up its series in the map and fills a CategoryShelf with a horizontal LazyRow of poster cards.
 * CategoryItemKey and CategoryItemContentType turn each row index into a key and a content type
 * for its series. Click lambdas are remembered per callback and category or item.
 */
package com.cyvilix.v3.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.cyvilix.v3.data.local.CategoryEntity
import com.cyvilix.v3.data.local.SeriesWithCategory

/**
 * Compone UNA tira de categoría: su `CategoryShelf` con la `LazyRow` de
 * portadas de las series de esa categoría.
 */
class CategoryItemContent(
    private val categories: List<CategoryEntity>,
    private val byCategoryId: Map<String, List<SeriesWithCategory>>,
    private val streamsLoading: Boolean,
    private val onOpenCategory: (String) -> Unit,
    private val onOpenSeries: (Int) -> Unit,
) {
    /** La tira de la categoría en la posición `index`; sin series, la lista queda vacía. */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within categories, or this lookup throws.
        val category = categories[index]
        // A category absent from the map gets an empty list, so the shelf shows zero and an empty
        // row.
        val series = byCategoryId[category.id].orEmpty()
        CategoryShelf(
            title = category.name,
            totalCount = series.size,
            isLoading = streamsLoading,
            onOpenAll = remember(onOpenCategory, category) { { onOpenCategory(category.id) } },
        ) {
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keys come from seriesId. The content type is null for every item, so all posters
                // share one type.
                items(
                    count = series.size,
                    key = CategoryItemKey({ it.series.seriesId }, series),
                    contentType = CategoryItemContentType(CategoryNullContentType, series),
                ) { seriesIndex ->
                    val item = series[seriesIndex]
                    // Each card opens its own item's seriesId.
                    PosterCard(
                        title = item.series.name,
                        coverUrl = item.series.cover,
                        kind = ImageKind.Series,
                        onClick = remember(onOpenSeries, item) { { onOpenSeries(item.series.seriesId) } },
                    )
                }
            }
        }
    }
}
