/*
 * Renders the series tab's catalog header as a lazy-list item, with search and category-picker
 * callbacks. It is shown only on narrow screens; on wider ones the item renders nothing.
 */
package com.cyvilix.v3.ui.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration

/**
 * Header item of SeriesTabBody's list; shown only on narrow screens.
 */
internal class SeriesTabHeaderItem(
    private val onOpenSearch: () -> Unit,
    private val onOpenCategories: () -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Reading LocalConfiguration recomposes this item when the configuration changes. Example:
        // a width of 411 dp shows the header, while 600 dp or more shows nothing.
        if (LocalConfiguration.current.screenWidthDp < 600) {
            MobileCatalogHeader(
                title = "Séries",
                onOpenSearch = onOpenSearch,
                onOpenCategories = onOpenCategories,
            )
        }
    }
}
