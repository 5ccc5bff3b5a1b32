/*
 * Composes a single channel row for a lazy list from an index into items, using the same flow as
 * M3uChannelItemContent. The favorite mark comes from whether the entity's id is in favoriteIds.
 * The play handler forwards the entity and its full list to onPlayChannel, and the favorite
 * handler toggles the entity through the store.
 */
package com.cyvilix.v3.ui.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.cyvilix.v3.data.M3uFavoriteStore
import com.cyvilix.v3.data.local.M3uChannelEntity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class M3uChannelItemContentAlt(
    private val items: List<M3uChannelEntity>,
    private val onPlayChannel: (M3uChannelEntity, List<M3uChannelEntity>, String) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val favorites: M3uFavoriteStore,
    private val favoriteIds: State<Set<String>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws rather than drawing an empty row.
        val entity = items[index]
        // Reading the State value during composition subscribes this row to later favorite-set
        // changes.
        val isFavorite = favoriteIds.value.contains(entity.id)
        // Remembered per onPlayChannel, the list and entity so the row keeps a stable lambda across
        // recompositions.
        val onPlay =
            remember(onPlayChannel,
                     items,
                     entity) {
                { onPlayChannel(
                    entity,
                    items,
                    "Live",
                ) }
            }
        // Keyed on the scope, store and entity, so a different entity at this index gets a new
        // toggle handler.
        val onFav: () -> Unit =
            remember(coroutineScope,
                     favorites,
                     entity) {
                { coroutineScope.launch { favorites.toggle(entity) } }
            }
        M3uChannelRow(
            entity = entity,
            isFavorite = isFavorite,
            onPlay = onPlay,
            onToggleFavorite = onFav,
        )
    }
}
