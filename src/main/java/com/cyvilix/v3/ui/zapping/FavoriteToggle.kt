/*
 * Flips the favourite status of one live stream within a playlist through the repository,
 * suspending until it finishes.
 */
package com.cyvilix.v3.ui.zapping

import com.cyvilix.v3.data.FavoriteRepository
import com.cyvilix.v3.data.local.LiveStreamWithCategory

private class FavoriteToggle(
    private val favoriteRepository: FavoriteRepository,
    private val ch: LiveStreamWithCategory,
    private val playlistId: String,
) {
    // Any failure while toggling is swallowed.
    suspend fun toggle() {
        // The stream id, playlist id and "live" type pick the entry.
        runCatching { favoriteRepository.toggle(ch.stream.streamId, playlistId, "live") }
    }
}
