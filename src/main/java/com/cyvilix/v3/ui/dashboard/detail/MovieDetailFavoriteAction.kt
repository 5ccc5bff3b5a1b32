/*
 * Draws a star toggle inside a row that shows whether a movie stream is a favorite and flips that
 * status through FavoriteRepository. The icon depends only on the isFavorite state passed in, and
 * this composable never writes that state itself. So the star changes only when whoever owns
 * isFavorite reflects the repository write. The click starts the write in the caller's coroutine
 * scope instead of running it inline in the click handler.
 */
package com.cyvilix.v3.ui.dashboard.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.cyvilix.v3.R
import com.cyvilix.v3.data.FavoriteRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun RowScope.MovieDetailFavoriteAction(
    scope: CoroutineScope,
    repository: FavoriteRepository,
    streamId: Int,
    playlistId: String,
    isFavorite: State<Boolean>
) {
    // Icon, label and tint all follow the same isFavorite value: when true, a filled amber star
    // with the remove label; when false, an outlined star in the theme's onSurface colour with the
    // add label.
    IconButton(
        onClick = {
            scope.launch {
                // The target value is the negation of isFavorite as read when the coroutine runs,
                // and streamType is always the literal "vod" here.
                repository.setFavorite(
                    streamId = streamId,
                    playlistId = playlistId,
                    streamType = "vod",
                    isFavorite = !isFavorite.value
                )
            }
        },
        content = {
            Icon(
                imageVector = if (isFavorite.value) Icons.Filled.Star else Icons.Filled.StarBorder,
                contentDescription = stringResource(
                    if (isFavorite.value) R.string.detail_favorite_remove else R.string.detail_favorite_add
                ),
                tint = if (isFavorite.value) Color(0xFFFFC107) else MaterialTheme.colorScheme.onSurface
            )
        }
    )
}
