/*
 * Renders the playlist at a given lazy-list index as a PlaylistRow with animated placement,
 * handing it open, edit and delete callbacks. Edit routes by playlist kind to the Xtream or M3U
 * handler, while delete only stores the playlist in the shared playlistToDelete state.
 */
package com.cyvilix.v3.ui.playlist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.cyvilix.v3.model.Playlist
import com.cyvilix.v3.model.PlaylistKind

/**
 * Composes one playlist row in the lazy list.
 */
internal class PlaylistItemContent(
    private val items: List<Playlist>,
    private val onOpenPlaylist: (String) -> Unit,
    private val onEditXtream: (String) -> Unit,
    private val onEditM3u: (String) -> Unit,
    private val playlistToDelete: MutableState<Playlist?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the list's item count must match items.size.
        val playlist = items[index]
        // animateItem is a LazyItemScope extension, hence the with(scope) block.
        with(scope) {
            val rowModifier = Modifier.animateItem()
            val onRowClick = remember(onOpenPlaylist, playlist) {
                { onOpenPlaylist(playlist.id) }
            }
            val onEdit = remember(playlist, onEditXtream, onEditM3u) {
                {
                    when (playlist.kind) {
                        PlaylistKind.XTREAM -> onEditXtream(playlist.id)
                        PlaylistKind.M3U -> onEditM3u(playlist.id)
                    }
                }
            }
            // Only writes the pending-delete state; whatever observes playlistToDelete acts on it.
            val requestDelete = remember(playlist) {
                { playlistToDelete.value = playlist }
            }
            PlaylistRow(
                playlist = playlist,
                modifier = rowModifier,
                onClick = onRowClick,
                onEdit = onEdit,
                onDeleteRequest = requestDelete,
            )
        }
    }
}
