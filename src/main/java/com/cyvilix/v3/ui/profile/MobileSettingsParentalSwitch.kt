/*
 * Renders a parental-control switch: a tap flips the shared parentalEnabled state, then a
 * coroutine on the given scope saves a copy of the selected playlist with filterAdultContent set
 * accordingly, syncs its content from the network and reloads it from the database, in that order.
 */
package com.cyvilix.v3.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.cyvilix.v3.data.PlaylistContentStore
import com.cyvilix.v3.data.PlaylistRepository
import com.cyvilix.v3.model.Playlist
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.MobileSettingsParentalSwitch(
    selectedPlaylist: Playlist,
    scope: CoroutineScope,
    playlistRepo: PlaylistRepository,
    playlistContentStore: PlaylistContentStore,
    parentalEnabled: MutableState<Boolean>
) {
    SwitchSetting(
        title = "Controle parental",
        subtitle = "Oculta categorias de conteúdo adulto.",
        checked = parentalEnabled.value,
        onCheckedChange = { enabled ->
            parentalEnabled.value = enabled
            scope.launch {
                val updated = selectedPlaylist.copy(filterAdultContent = enabled)
                playlistRepo.update(updated)
                // Sync and reload failures are ignored; the local update is already saved.
                runCatching {
                    playlistContentStore.syncFromNetworkReplacingLocal(updated) {}
                    // Skipped when the sync throws, as both calls share one runCatching.
                    playlistContentStore.reloadFromDatabaseIfActive(updated.id)
                }
            }
        }
    )
}
