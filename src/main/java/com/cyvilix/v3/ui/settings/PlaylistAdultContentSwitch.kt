/*
 * Renders a switch for a playlist's adult-content filter. Each toggle launches syncAdultContent in
 * the caller's scope, and that function writes its results back through the MutableState holders
 * passed in here. The switch stays disabled while isSyncingState is true.
 */
package com.cyvilix.v3.ui.settings

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.cyvilix.v3.data.PlaylistContentStore
import com.cyvilix.v3.data.PlaylistRepository
import com.cyvilix.v3.model.Playlist
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun PlaylistAdultContentSwitch(
    pl: Playlist,
    scope: CoroutineScope,
    playlistRepository: PlaylistRepository,
    playlistState: androidx.compose.runtime.MutableState<Playlist>,
    contentStore: PlaylistContentStore,
    statsState: androidx.compose.runtime.MutableState<PlaylistContentStore.CatalogStats?>,
    playlistId: String,
    isSyncingState: androidx.compose.runtime.MutableState<Boolean>,
    syncErrorState: androidx.compose.runtime.MutableState<String?>,
    syncMessageState: androidx.compose.runtime.MutableState<String?>,
) {
    // The callback is remembered, so recompositions reuse one lambda while the listed keys stay
    // equal. A change to any key, such as a new pl, builds a fresh lambda that captures the new
    // values.
    val onAdultContentToggle = remember(
        scope,
        pl,
        playlistRepository,
        playlistState,
        contentStore,
        statsState,
        playlistId,
    ) {
        { newValue: Boolean ->
            scope.launch {
                // syncAdultContent suspends, so it runs inside launch. The switch handler returns
                // at once while the save and sync continue in scope.
                syncAdultContent(
                    pl = pl,
                    newValue = newValue,
                    playlistRepository = playlistRepository,
                    contentStore = contentStore,
                    playlistState = playlistState,
                    isSyncingState = isSyncingState,
                    syncErrorState = syncErrorState,
                    syncMessageState = syncMessageState,
                    playlistId = playlistId,
                    statsState = statsState,
                )
            }
            // Makes Unit the lambda's value instead of the Job from launch, so it fits the
            // (Boolean) -> Unit type that onCheckedChange takes.
            Unit
        }
    }
    // The checked position comes from pl and not from playlistState. While a sync runs, enabled is
    // false, so a second toggle cannot start until syncAdultContent's finally block clears the
    // flag.
    Switch(
        checked = pl.filterAdultContent,
        onCheckedChange = onAdultContentToggle,
        enabled = !isSyncingState.value,
    )
}
