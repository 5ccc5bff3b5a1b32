/*
 * Records an id as the last opened playlist, looks that playlist up and writes the result into a
 * Compose MutableState, so any composable reading that state recomposes.
 */
package com.cyvilix.v3.ui

import androidx.compose.runtime.MutableState
import com.cyvilix.v3.data.LastPlaylistStore
import com.cyvilix.v3.data.PlaylistRepository
import com.cyvilix.v3.model.Playlist

internal suspend fun loadAccountPlaylist(
    lastPlaylistStore: LastPlaylistStore,
    id: String,
    playlistRepository: PlaylistRepository,
    accountPlaylist: MutableState<Playlist?>,
) {
    // Remember the last opened playlist before loading it.
    lastPlaylistStore.write(id)
    // A null lookup result is stored as it is, replacing any playlist held before.
    setAccountPlaylist(accountPlaylist, playlistRepository.find(id))
}

internal fun setAccountPlaylist(accountPlaylist: MutableState<Playlist?>, playlist: Playlist?) {
    accountPlaylist.value = playlist
}
