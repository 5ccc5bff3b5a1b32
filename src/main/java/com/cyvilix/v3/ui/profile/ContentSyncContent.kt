package com.cyvilix.v3.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.cyvilix.v3.data.PlaylistContentStore
import com.cyvilix.v3.model.Playlist
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Atualiza novamente o conteúdo carregado a partir da playlist atual.
 *
 * @param scope escopo usado para sincronizar o catálogo sem bloquear a interface.
 * @param store armazenamento de playlist e catálogo do aplicativo.
 * @param playlist playlist selecionada.
 * @param syncingState estado de progresso exibido no botão de atualização.
 */
@Composable
fun ColumnScope.ContentSyncContent(
    scope: CoroutineScope,
    store: PlaylistContentStore,
    playlist: Playlist,
    syncingState: MutableState<Boolean>
) {
    SectionTitle(
        title = "Conteúdo e cache",
        subtitle = "Recarrega canais, filmes e séries."
    )
    val onRefresh = remember(scope, store, playlist) {
        {
            // Taps while a sync is running are ignored, so only one refresh runs at a time from
            // this button.
            if (!syncingState.value) {
                scope.launch {
                    syncingState.value = true
                    // runCatching swallows any failure, including cancellation, so execution
                    // always reaches the reset below and the button never stays stuck on
                    // "Atualizando...".
                    runCatching {
                        // The progress callback is empty. Only the syncing flag signals progress
                        // here.
                        store.syncFromNetworkReplacingLocal(playlist) {}
                        // Runs only after the network sync returns without throwing. It reloads
                        // from the database only if this playlist id is the active one.
                        store.reloadFromDatabaseIfActive(playlist.id)
                    }
                    syncingState.value = false
                }
            }
        }
    }
    IzAction(
        text = if (syncingState.value) "Atualizando..." else "Atualizar conteúdo",
        icon = Icons.Default.Refresh,
        primary = true,
        modifier = Modifier.fillMaxWidth(),
        onClick = onRefresh
    )
}
