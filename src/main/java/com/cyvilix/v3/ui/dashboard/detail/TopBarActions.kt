/*
 * Renders the favorite toggle. A click launches ToggleFavoriteAction in the given scope, and
 * FavoriteIconContent draws the star from the same favorite state.
 */
package com.cyvilix.v3.ui.dashboard.detail

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.cyvilix.v3.data.FavoriteRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TopBarActions(
    private val scope: CoroutineScope,
    private val repository: FavoriteRepository,
    private val seriesId: Int,
    private val playlistId: String,
    private val isFavorite: State<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Remembered against all five inputs, so IconButton gets the same lambda until one of them
        // changes.
        val onClick: () -> Unit =
            remember(scope, repository, seriesId, playlistId, isFavorite) {
                {
                    scope.launch {
                        ToggleFavoriteAction(
                            repository = repository,
                            seriesId = seriesId,
                            playlistId = playlistId,
                            isFavorite = isFavorite
                        ).run()
                    }
                    // The explicit Unit makes the lambda return Unit instead of the launched Job,
                    // so it matches () -> Unit.
                    Unit
                }
            }
        IconButton(onClick = onClick, content = { FavoriteIconContent(isFavorite)() })
    }
}
