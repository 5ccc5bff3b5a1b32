/*
 * Suspends while the given store loads the playlist, passing it through unchanged.
 */
package com.cyvilix.v3.ui.dashboard

import com.cyvilix.v3.data.PlaylistContentStore
import com.cyvilix.v3.model.Playlist

suspend fun loadPlaylistAction(store: PlaylistContentStore, playlist: Playlist) {
    store.loadPlaylistSuspending(playlist)
}
