package com.cyvilix.v3.ui.dashboard

import com.cyvilix.v3.data.local.CategoryEntity

/**
 * Click handler that passes the category id: opens the given category when its card is clicked.
 */
internal class CategoryClickAction(
    private val onOpenCategory: (String) -> Unit,
    private val category: CategoryEntity,
) : () -> Unit {
    /**
     * The category is captured at construction, so the click opens that exact category even if the
     * list changes later.
     */
    override fun invoke() {
        onOpenCategory(category.id)
    }
}
