/*
 * Shows the saved playlists from the repository's observed list: a spinner until the first value
 * arrives, an empty-state text for no rows, or otherwise a lazy list. Two pieces of screen state
 * drive overlays that are drawn after the scaffold. One is a flag that opens a bottom sheet where
 * the user picks Xtream or M3U for a new playlist. The other is the playlist waiting for delete
 * confirmation, which is handed to the row content and cleared by the dialog. Confirming launches
 * a deletion that removes the M3U channels, the stored content rows and the playlist inside one
 * database transaction.
 */
package com.cyvilix.v3.ui.playlist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistPlay
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.room.withTransaction
import com.cyvilix.v3.CyviLixApp
import com.cyvilix.v3.data.replaceLocalRows
import com.cyvilix.v3.R
import com.cyvilix.v3.model.Playlist
import com.cyvilix.v3.ui.localPlaylistRepository
import kotlinx.coroutines.launch

/**
 * The saved playlists, Xtream and M3U alike. A row opens its playlist ([onPlaylistActive]); its
 * menu edits it in the matching form or deletes it after a confirmation; the top bar's add action
 * asks which kind of playlist to add.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaylistScreen(
    onAddXtream: () -> Unit,
    onAddM3u: () -> Unit,
    onPlaylistXtreamSelected: (String) -> Unit,
    onPlaylistM3uSelected: (String) -> Unit,
    onPlaylistActive: (String) -> Unit,
) {
    val repository = localPlaylistRepository.current
    // The application object must be CyviLixApp or this cast throws. Deletion uses its database,
    // content store and repository.
    val app = LocalContext.current.applicationContext as CyviLixApp
    // Null until the database answers, so a loading spinner shows instead of the empty state.
    val playlists = remember(repository) { repository.observeAll() }.collectAsState(initial = null as List<Playlist>?)
    val showTypeSheet = remember { mutableStateOf(false) }
    // Non-null while the confirmation dialog is showing. It holds the playlist captured when a row
    // asked to delete it.
    val playlistToDelete = remember { mutableStateOf<Playlist?>(null) }
    // The scope is tied to this composition, so a deletion launched from the dialog is cancelled
    // if the screen leaves composition.
    val scope = rememberCoroutineScope()
    // The top bar is rebuilt only for a new flag object. It receives the flag so its add action
    // can open the type sheet.
    val topBar = remember(showTypeSheet) { PlaylistScreenTopBar(showTypeSheet) }

    Scaffold(topBar = { topBar() }) { padding ->
        val items = playlists.value
        // The null check must come first so that isEmpty() is only called on a loaded list.
        when {
            items == null -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            items.isEmpty() -> Column(
                modifier = Modifier.fillMaxSize().padding(padding),
                verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(stringResource(R.string.empty_no_playlists), style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.empty_add_playlist), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            else -> {
                // Built on each composition from the current list. It maps opening to
                // onPlaylistActive and editing to the callback for the playlist's kind, and it can
                // set playlistToDelete.
                val content = PlaylistItemContent(
                    items = items,
                    onOpenPlaylist = onPlaylistActive,
                    onEditXtream = onPlaylistXtreamSelected,
                    onEditM3u = onPlaylistM3uSelected,
                    playlistToDelete = playlistToDelete,
                )
                LazyColumn(Modifier.fillMaxSize().padding(padding)) {
                    // Rows are keyed by playlist id, so a row keeps its remembered state, such as
                    // an open menu, when rows above it are removed or the order changes.
                    items(
                        count = items.size,
                        key = PlaylistItemKey({ playlist: Playlist -> playlist.id }, items),
                        contentType = PlaylistItemContentType(PlaylistItemNullContentType, items),
                    ) { index -> content(this, index) }
                }
            }
        }
    }

    if (showTypeSheet.value) {
        // Each choice clears the flag before calling its add callback, so the sheet is not showing
        // again when the user comes back to this screen.
        ModalBottomSheet(onDismissRequest = { showTypeSheet.value = false }) {
            ListItem(
                modifier = Modifier.clickable { showTypeSheet.value = false; onAddXtream() },
                headlineContent = { Text("Xtream") },
                leadingContent = { Icon(Icons.Default.LiveTv, contentDescription = null) },
            )
            ListItem(
                modifier = Modifier.clickable { showTypeSheet.value = false; onAddM3u() },
                headlineContent = { Text("M3U") },
                leadingContent = { Icon(Icons.AutoMirrored.Filled.PlaylistPlay, contentDescription = null) },
            )
        }
    }

    // Read into a local so the confirm action deletes exactly this playlist, even though it clears
    // the state before the deletion starts.
    val pending = playlistToDelete.value
    if (pending != null) {
        // Both confirm and cancel close the dialog immediately by clearing the state. Confirm does
        // not wait for the launched deletion to finish.
        AlertDialog(
            onDismissRequest = { playlistToDelete.value = null },
            title = { Text(stringResource(R.string.common_delete)) },
            text = { Text(pending.name) },
            confirmButton = {
                TextButton(onClick = {
                    playlistToDelete.value = null
                    scope.launch { deletePlaylist(app, pending) }
                }) { Text(stringResource(R.string.common_delete), color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                TextButton(onClick = { playlistToDelete.value = null }) { Text(stringResource(R.string.common_cancel)) }
            },
        )
    }
}

/** Removes the playlist together with its M3U channels and Xtream catalogue rows, all or nothing. */
private suspend fun deletePlaylist(app: CyviLixApp, playlist: Playlist) {
    val database = app.database
    // The three steps run in one Room transaction on this database. An exception thrown inside it
    // rolls back the writes made in the transaction and propagates to the coroutine launched by
    // the dialog.
    database.withTransaction {
        database.m3uChannelDao().deleteByPlaylist(playlist.id)
        // Passing four empty lists to the store's replace call leaves this playlist with no stored
        // rows.
        app.playlistContentStore.replaceLocalRows(playlist.id, emptyList(), emptyList(), emptyList(), emptyList())
        // The playlist itself is removed last, after the rows that belong to it.
        app.playlistRepository.remove(playlist.id)
    }
}
