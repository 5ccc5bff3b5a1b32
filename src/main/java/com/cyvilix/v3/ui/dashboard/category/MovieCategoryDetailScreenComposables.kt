/*
 * Holds the back-arrow icon as a reassignable composable lambda; the auto-mirrored arrow flips in
 * right-to-left layouts.
 */
package com.cyvilix.v3.ui.dashboard.category

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object MovieCategoryDetailScreenComposables {
    internal var backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Geri")
    }
}
