package com.cyvilix.v3.ui

import androidx.compose.runtime.staticCompositionLocalOf
import com.cyvilix.v3.data.FavoriteRepository
import com.cyvilix.v3.data.PlaylistContentStore
import com.cyvilix.v3.data.PlaylistRepository

/**
 * The app's repositories and stores as the screens read them; MainActivity provides them from
 * CyviLixApp.
 */
val LocalPlaylistContentStore = staticCompositionLocalOf<PlaylistContentStore> { error("No PlaylistContentStore provided") }

/**
 * These are static locals. Changing a provided value recomposes the whole subtree, and reading one
 * with no provider throws.
 */
val localPlaylistRepository = staticCompositionLocalOf<PlaylistRepository> { error("No PlaylistRepository provided") }

val localFavoriteRepository = staticCompositionLocalOf<FavoriteRepository> { error("No FavoriteRepository provided") }
