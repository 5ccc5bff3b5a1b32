/*
 * Draws the heart of a live channel row from a fixed set of favourite ids. The set holds strings,
 * so the Int stream id is converted before the lookup; for example, stream 1234 matches only
 * "1234".
 */
package com.cyvilix.v3.ui.dashboard

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.cyvilix.v3.R
import com.cyvilix.v3.data.local.LiveStreamWithCategory

/** Heart of a MobileLiveTab row: filled when the channel's stream id is among [favoriteIds]. */
class FavoriteIconContent(
    private val favoriteIds: Set<String>,
    private val channel: LiveStreamWithCategory,
) {
    @Composable
    operator fun invoke() {
        val isFavorite = channel.stream.streamId.toString() in favoriteIds
        // A favourite gets a red filled heart and any other channel a grey outline, with the same
        // content description in both cases.
        Icon(
            if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
            contentDescription = stringResource(R.string.zap_favorite),
            tint = if (isFavorite) Color(0xFFE52235) else Color(0xFF999999),
        )
    }
}
