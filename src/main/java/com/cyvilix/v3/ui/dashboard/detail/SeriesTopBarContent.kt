/*
 * Builds the transparent series detail top bar. The back button gets only onBack, while the scope,
 * favorite repository, series and playlist ids and favorite state all go on to TopBarActions,
 * which draws the star and toggles it. This class never reads the favorite state itself; it only
 * passes it down, so the star updates through TopBarActions and FavoriteIconContent.
 */
package com.cyvilix.v3.ui.dashboard.detail

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.cyvilix.v3.data.FavoriteRepository
import kotlinx.coroutines.CoroutineScope

/**
 * The opt-in is required because Material 3 marks TopAppBar and TopAppBarDefaults as experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal class SeriesTopBarContent(
    private val onBack: () -> Unit,
    private val scope: CoroutineScope,
    private val repository: FavoriteRepository,
    private val seriesId: Int,
    private val playlistId: String,
    private val isFavorite: State<Boolean>
) {
    @Composable
    operator fun invoke() {
        // The transparent container lets the screen behind show through the bar; the title comes
        // from the shared SeriesDetailScreenSingletons.emptyTitle.
        TopAppBar(
            title = SeriesDetailScreenSingletons.emptyTitle,
            navigationIcon = { TopBarNavigationIcon(onBack)() },
            actions = {
                TopBarActions(
                    scope = scope,
                    repository = repository,
                    seriesId = seriesId,
                    playlistId = playlistId,
                    isFavorite = isFavorite
                )()
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
        )
    }
}
