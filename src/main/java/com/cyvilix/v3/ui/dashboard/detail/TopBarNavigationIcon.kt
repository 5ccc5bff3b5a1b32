package com.cyvilix.v3.ui.dashboard.detail

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class TopBarNavigationIcon(
    private val onBack: () -> Unit
) {
    @Composable
    operator fun invoke() {
        // Clicks go straight to onBack; the icon drawn inside comes from the shared
        // SeriesDetailScreenSingletons.backIcon.
        IconButton(onClick = onBack, content = SeriesDetailScreenSingletons.backIcon)
    }
}
