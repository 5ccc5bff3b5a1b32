/*
 * A click handler for a live channel row: it starts the favourite toggle in the given scope and
 * returns without waiting for it.
 */
package com.cyvilix.v3.ui.dashboard

import com.cyvilix.v3.data.FavoriteRepository
import com.cyvilix.v3.data.local.LiveStreamWithCategory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Toggles a MobileLiveTab row's channel in the live favourites. */
class FavoriteClickAction(
    private val scope: CoroutineScope,
    private val favoriteRepository: FavoriteRepository,
    private val channel: LiveStreamWithCategory,
    private val playlistId: String,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The toggle is stored under type "live" with the channel's stream id, name, icon and
            // category name.
            favoriteRepository.toggle(
                channelId = channel.stream.streamId,
                playlistId = playlistId,
                type = "live",
                name = channel.stream.name,
                streamIcon = channel.stream.streamIcon,
                categoryName = channel.categoryName,
            )
        }
    }
}
