/*
 * Draws one lazy-list channel row for an index by taking that entity from items and checking
 * whether favoriteIds holds its id. Playing passes the entity, the whole list and the "Live" label
 * to onPlayChannel. The favorite button toggles the entity in the store on the given coroutine
 * scope.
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

class M3uChannelItemContent(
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
        // The index must lie within items, or the list lookup throws.
        val entity = items[index]
        // Reading favoriteIds.value during composition makes the row recompose whenever the
        // favorite set changes.
        val isFavorite = favoriteIds.value.contains(entity.id)
        // Keyed on onPlayChannel, the list and entity so the row gets a stable lambda and does not
        // recompose on every pass; a new entity at this index rebuilds it.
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
        // launch returns at once, so the click handler does not wait for the toggle to finish.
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
