package com.cyvilix.v3.ui

import androidx.compose.runtime.MutableState
import com.cyvilix.v3.data.PlaylistRepository
import com.cyvilix.v3.model.PlaylistKind

/**
 * The resolved kind is never null afterwards; a missing playlist and a playlist without a kind
 * both resolve to Xtream.
 */
private suspend fun resolveAccountKind(
    playlistRepository: PlaylistRepository,
    id: String,
    resolvedKind: MutableState<PlaylistKind?>,
) {
    // Fall back to Xtream when the playlist or its kind is unknown.
    val playlist = playlistRepository.find(id)
    setResolvedKind(resolvedKind, playlist?.kind ?: PlaylistKind.XTREAM)
}

private fun setResolvedKind(resolvedKind: MutableState<PlaylistKind?>, kind: PlaylistKind) {
    resolvedKind.value = kind
}
