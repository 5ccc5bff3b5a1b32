/*
 * Renders one M3U channel as a list row. The caller supplies the favourite state and both actions,
 * so the row keeps no state of its own.
 */
package com.cyvilix.v3.ui.dashboard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.cyvilix.v3.data.local.M3uChannelEntity

/** One M3U channel: logo and name; a tap plays it, the star toggles it as a favourite. */
@Composable
internal fun M3uChannelRow(
    entity: M3uChannelEntity,
    isFavorite: Boolean,
    onPlay: () -> Unit,
    onToggleFavorite: () -> Unit,
) {
    // The whole row plays the channel when clicked, while the trailing icon button takes its own
    // tap, so the star toggles the favourite without starting playback.
    ListItem(
        modifier = Modifier.clickable(onClick = onPlay),
        headlineContent = { Text(entity.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        leadingContent = {
            if (entity.tvgLogo.isNullOrBlank()) {
                // A null, empty or whitespace-only logo falls back to a 40 dp TV icon.
                Icon(Icons.Default.Tv, contentDescription = null, modifier = Modifier.size(40.dp))
            } else {
                // The logo uses the same 40 dp size as the fallback icon, so rows line up whether
                // or not a channel has a logo.
                AsyncImage(model = entity.tvgLogo, contentDescription = null, modifier = Modifier.size(40.dp))
            }
        },
        trailingContent = {
            IconButton(onClick = onToggleFavorite) { M3uChannelRowFavoriteIcon(isFavorite) }
        },
    )
}
