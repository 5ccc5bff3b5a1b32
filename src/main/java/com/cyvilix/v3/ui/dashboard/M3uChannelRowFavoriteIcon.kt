/*
 * Draws the favorite star for a channel row, with a filled star in the primary color when
 * isFavorite is true and an outlined star in onSurfaceVariant when it is false.
 */
package com.cyvilix.v3.ui.dashboard

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cyvilix.v3.R

@Composable
internal fun M3uChannelRowFavoriteIcon(isFavorite: Boolean) {
    Icon(
        imageVector = if (isFavorite) Icons.Default.Star else Icons.Default.StarBorder,
        contentDescription = if (isFavorite) {
            stringResource(R.string.detail_favorite_remove)
        } else {
            stringResource(R.string.detail_favorite_add)
        },
        tint = if (isFavorite) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        },
    )
}
