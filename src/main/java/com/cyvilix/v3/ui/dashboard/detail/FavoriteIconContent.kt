/*
 * Draws the favorite star: filled and amber when isFavorite is true, outlined in the theme's
 * onSurface color when false.
 */
package com.cyvilix.v3.ui.dashboard.detail

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.cyvilix.v3.R

internal class FavoriteIconContent(
    private val isFavorite: State<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Reading isFavorite.value here makes the icon, its remove-or-add description and its tint
        // recompose together whenever the state flips.
        Icon(
            imageVector =
                if (isFavorite.value) Icons.Filled.Star else Icons.Filled.StarBorder,
            contentDescription =
                if (isFavorite.value) stringResource(R.string.detail_favorite_remove)
                else stringResource(R.string.detail_favorite_add),
            tint =
                if (isFavorite.value) Color(0xFFFFC107)
                else MaterialTheme.colorScheme.onSurface
        )
    }
}
