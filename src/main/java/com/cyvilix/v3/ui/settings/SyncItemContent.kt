/*
 * A settings row that, when tapped, re-downloads a playlist's catalog from the server and replaces
 * the local copy. It then reloads the catalog stats and the active in-memory content. Progress,
 * error and message values live in MutableStates owned by the caller, and this row both writes
 * them and renders from them.
 */
package com.cyvilix.v3.ui.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cyvilix.v3.data.PlaylistContentStore
import com.cyvilix.v3.model.Playlist

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun SyncItemContent(
    scope: CoroutineScope,
    contentStore: PlaylistContentStore,
    playlist: Playlist,
    statsState: MutableState<PlaylistContentStore.CatalogStats?>,
    playlistId: String,
    isSyncing: MutableState<Boolean>,
    syncError: MutableState<String?>,
    syncMessage: MutableState<String?>
) {
    // Re-downloads the catalog, then refreshes the stats and the active in-memory content
    val onSyncClick = remember<() -> Unit>(scope, contentStore, playlist, statsState, playlistId) {
        {
            // The sync runs in the scope the caller supplies, not in composition. The remembered
            // handler is rebuilt only when the scope, store, playlist, stats state or id changes.
            scope.launch {
                isSyncing.value = true
                // Clears any earlier failure so a retry does not keep showing the old error text.
                syncError.value = null
                try {
                    // Each progress message from the store goes into syncMessage, which the
                    // supporting text shows while isSyncing is true.
                    contentStore.syncFromNetworkReplacingLocal(playlist) { syncMessage.value = it }
                    // The stats reload and the content reload run only if the sync returns
                    // normally. A throw skips both and goes straight to the catch.
                    reloadStats(
                        contentStore,
                        playlistId,
                        statsState
                    )
                    contentStore.reloadFromDatabaseIfActive(playlist.id)
                } catch (error: Throwable) {
                    // If the error has no message, syncError stays null and the row falls back to
                    // its default description.
                    syncError.value = error.message
                } finally {
                    // Runs on both success and failure, so the row becomes clickable again and the
                    // progress text clears.
                    isSyncing.value = false
                    syncMessage.value = null
                }
            }
        }
    }
    ListItem(
        modifier = Modifier.clickableEnabled(enabled = !isSyncing.value, onClick = onSyncClick),
        headlineContent = { Text(text = "Katalog yenile") },
        supportingContent = {
            if (isSyncing.value && syncMessage.value != null) {
                // Priority is progress message, then error, then default text. While syncing with
                // no message yet, the error was just cleared, so the default text shows.
                Text(
                    text = syncMessage.value.orEmpty(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            } else if (syncError.value != null) {
                Text(text = syncError.value.orEmpty(), color = MaterialTheme.colorScheme.error)
            } else {
                Text(text = "Kategoriler, filmler ve dizileri sunucudan yeniden indir.")
            }
        },
        trailingContent = {
            if (isSyncing.value) {
                // The small spinner replaces the refresh icon only while isSyncing is true.
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    strokeWidth = 2.dp
                )
            } else {
                Icon(imageVector = Icons.Default.Refresh, contentDescription = null)
            }
        },
        colors = clickableListItemColors()
    )
}
