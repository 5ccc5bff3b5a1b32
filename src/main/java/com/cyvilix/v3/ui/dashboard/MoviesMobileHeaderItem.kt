/*
 * Lazy-list item that shows the mobile catalog header, with its search and categories callbacks,
 * only on narrow screens.
 */
package com.cyvilix.v3.ui.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration

class MoviesMobileHeaderItem(
    private val onOpenSearch: () -> Unit,
    private val onOpenCategories: () -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Reading the configuration makes this item recompose when the screen width changes.
        val configuration = LocalConfiguration.current
        // A 411 dp phone shows the header, while at 600 dp or wider the item draws nothing.
        if (configuration.screenWidthDp < 600) {
            MobileCatalogHeader(title = "Filmes", onOpenSearch = onOpenSearch, onOpenCategories = onOpenCategories)
        }
    }
}
