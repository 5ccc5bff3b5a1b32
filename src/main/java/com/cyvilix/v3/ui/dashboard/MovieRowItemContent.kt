package com.cyvilix.v3.ui.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.cyvilix.v3.data.local.VodStreamWithCategory

class MovieRowItemContent(
    private val items: List<VodStreamWithCategory>,
    private val onOpenMovie: (streamId: Int) -> Unit
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // If the caller left the scope state unknown, compare it now: 4 means changed, 2 means
        // same.
        if (changed and 6 == 0) {
            dirty = dirty or (if (composer.changed(itemScope)) 4 else 2)
        }
        // Same for the index: 32 means changed, 16 means same.
        if (changed and 48 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // 147 masks bit 0 plus both slots. 146 (2|16|128) means everything is the same, so the
        // item may skip.
        if (dirty and 147 != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // The index comes from items(list.size, ...), so it stays within the list.
            val row = items[index]
            composer.startReplaceGroup(-1492590530)
            sourceInformation(composer, "C*882@40590L36,878@40374L279:PlaylistDashboardScreen.kt#sr7zap")
            composer.startReplaceGroup(-1433614734)
            sourceInformation(composer, "CC(remember):PlaylistDashboardScreen.kt#9igjgp")
            // Rebuild the click action when either the callback or the row changes. Otherwise the
            // remembered action could open a stale stream.
            val cacheDirty = composer.changed(onOpenMovie) or composer.changed(row)
            var cache = composer.rememberedValue()
            if (cacheDirty || cache === Composer.Empty) {
                cache = MovieClickAction(onOpenMovie, row)
                composer.updateRememberedValue(cache)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = cache as () -> Unit
            composer.endReplaceGroup()
            // The 384 flag tells the card the image kind is static. The null argument is defaulted
            // through the mask 16.
            PosterCard(row.stream.name, row.stream.streamIcon, ImageKind.Movie, onClick, null, composer, 384, 16)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
