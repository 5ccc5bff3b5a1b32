package com.cyvilix.v3.ui.dashboard

import com.cyvilix.v3.data.local.CategoryEntity

/**
 * Click handler that passes the category id.
 */
class CategoryClickAction(
    private val onOpenCategory: (String) -> Unit,
    private val category: CategoryEntity
) : Function0<Unit> {
    override fun invoke() {
        onOpenCategory(category.id)
    }
}
