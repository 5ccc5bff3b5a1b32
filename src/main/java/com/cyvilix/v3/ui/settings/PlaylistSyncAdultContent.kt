/*
 * Applies a new adult-content filter value to a playlist and resyncs its catalog. Progress text,
 * errors and the busy flag are reported through Compose state holders that the UI reads.
 */
package com.cyvilix.v3.ui.settings

import com.cyvilix.v3.data.PlaylistContentStore
import com.cyvilix.v3.data.PlaylistRepository
import com.cyvilix.v3.model.Playlist

// Saves the new filter setting, then replaces the local catalog with a fresh network sync.
internal suspend fun syncAdultContent(
    pl: Playlist,
    newValue: Boolean,
    playlistRepository: PlaylistRepository,
    contentStore: PlaylistContentStore,
    playlistState: androidx.compose.runtime.MutableState<Playlist>,
    isSyncingState: androidx.compose.runtime.MutableState<Boolean>,
    syncErrorState: androidx.compose.runtime.MutableState<String?>,
    syncMessageState: androidx.compose.runtime.MutableState<String?>,
    playlistId: String,
    statsState: androidx.compose.runtime.MutableState<PlaylistContentStore.CatalogStats?>,
) {
    // The setting is saved and shown before the sync starts. If the sync fails, the new filter
    // value is still stored and visible.
    val updated = pl.copy(filterAdultContent = newValue)
    playlistRepository.update(updated)
    playlistState.value = updated
    // Set just before the try, so the finally block is sure to clear it again.
    isSyncingState.value = true
    syncErrorState.value = null
    try {
        contentStore.syncFromNetworkReplacingLocal(updated) { msg -> syncMessageState.value = msg }
        // Stats reload and the active-playlist reload run only if the sync returns without
        // throwing.
        reloadStats(contentStore, playlistId, statsState)
        contentStore.reloadFromDatabaseIfActive(updated.id)
    } catch (e: Throwable) {
        // If the exception has no message, this leaves the error state null.
        syncErrorState.value = e.message
    } finally {
        // Runs after success or failure alike, so the switch re-enables and the progress text
        // disappears.
        isSyncingState.value = false
        syncMessageState.value = null
    }
}
