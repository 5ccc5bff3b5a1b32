package com.cyvilix.v3.ui.dashboard

import android.content.res.Configuration
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocal
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.platform.LocalConfiguration

class MoviesMobileHeaderItem(
    private val onOpenSearch: () -> Unit,
    private val onOpenCategories: () -> Unit
) : Function3<LazyItemScope, Composer, Int, Unit> {
    @OptIn(InternalComposeApi::class)
    override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C842@38986L7,843@39033L178:PlaylistDashboardScreen.kt#sr7zap")
        // Skips only when the scope slot reads exactly 16 (known unchanged) and bit 0 is clear.
        // Otherwise, or when the composer is not skipping, the body runs.
        if (changed and 17 != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-615340403, changed, -1, "com.cyvilix.v3.ui.dashboard.MoviesTabBody.<anonymous>.<anonymous>.<anonymous> (PlaylistDashboardScreen.kt:842)")
            }
            val localConfiguration: CompositionLocal<Configuration> = LocalConfiguration
            sourceInformationMarkerStart(composer, 2023513938, "CC:CompositionLocal.kt#9igjgp")
            // Reading the configuration through the composer makes this item recompose when the
            // screen width changes.
            val configuration = composer.consume(localConfiguration)
            sourceInformationMarkerEnd(composer)
            // The header shows only on widths under 600dp. For example, 411dp shows it and 800dp
            // omits it.
            if (configuration.screenWidthDp < 600) {
                MobileCatalogHeader(title = "Filmes", onOpenSearch = onOpenSearch, onOpenCategories = onOpenCategories, composer, 6)
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Keeps the earlier output of this group when nothing changed.
            composer.skipToGroupEnd()
        }
    }
}
