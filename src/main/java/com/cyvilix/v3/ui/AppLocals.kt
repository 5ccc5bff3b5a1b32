package com.cyvilix.v3.ui

import androidx.compose.runtime.staticCompositionLocalOf
import com.cyvilix.v3.data.PlaylistRepository

/**
 * The app's repositories and stores as the screens read them; MainActivity provides them from
 * CyviLixApp. LocalPlaylistContentStore and localFavoriteRepository join as their classes land.
 */
val localPlaylistRepository = staticCompositionLocalOf<PlaylistRepository> { error("No PlaylistRepository provided") }
