package com.cyvilix.v3.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.dp
import com.cyvilix.v3.data.local.VodStreamWithCategory

class MovieRow(
    private val items: List<VodStreamWithCategory>,
    private val onOpenMovie: (streamId: Int) -> Unit
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C876@40289L404,873@40117L576:PlaylistDashboardScreen.kt#sr7zap")
        // Skips when the changed bits read 2 (unchanged) and the composer is allowed to skip.
        if (changed and 3 != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(1961482404, changed, -1, "com.cyvilix.v3.ui.dashboard.MoviesTabBody.<anonymous>.<anonymous>.<anonymous>.<anonymous> (PlaylistDashboardScreen.kt:873)")
            }
            // Padding and spacing are built on each run and passed to LazyRow with stable flags.
            val contentPadding = PaddingValues(horizontal = 16.dp)
            val horizontalArrangement: Arrangement.Horizontal = Arrangement.spacedBy(12.dp)
            composer.startReplaceGroup(2022794309)
            sourceInformation(composer, "CC(remember):PlaylistDashboardScreen.kt#9igjgp")
            // The items list is compared by instance. A new list with equal contents still
            // rebuilds the row content, while mutating the same list in place does not.
            val cacheDirty = composer.changedInstance(items) or composer.changed(onOpenMovie)
            var cache = composer.rememberedValue()
            if (cacheDirty || cache === Composer.Empty) {
                // The remembered scope lambda keeps LazyRow from seeing a new content block on
                // every recomposition.
                cache = MovieRowScope(items, onOpenMovie)
                composer.updateRememberedValue(cache)
            }
            @Suppress("UNCHECKED_CAST")
            val content = cache as Function1<*, *>
            composer.endReplaceGroup()
            // The flags 24960 and 235 mark which arguments are given and which take defaults. They
            // must stay in step with the argument positions.
            LazyRow(null, null, contentPadding, false, horizontalArrangement, null, null, false, content, composer, 24960, 235)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing changed, so the previous row is kept.
            composer.skipToGroupEnd()
        }
    }
}
