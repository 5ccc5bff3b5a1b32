/*
 * Keeps the search and clear icons as reassignable composable lambdas that callers invoke to draw
 * them.
 */
package com.cyvilix.v3.ui.dashboard.category

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object CategoryGridComposables {
    internal var searchIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, null)
    }

    /**
     * Only this icon has a content description; the search icon passes null, so accessibility
     * services treat it as decorative.
     */
    internal var clearIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Clear, "Temizle")
    }
}
