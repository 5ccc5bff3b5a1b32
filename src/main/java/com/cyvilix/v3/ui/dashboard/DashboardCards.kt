/*
 * Shows catalogue items as cards: PosterCard for movies and series, LiveStreamCard for channels.
 * Both treat a null or blank image URL as no artwork and build no image painter for it.
 */
package com.cyvilix.v3.ui.dashboard

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import coil.compose.rememberAsyncImagePainter
import com.cyvilix.v3.ui.design.components.IzChannelCard
import com.cyvilix.v3.ui.design.components.IzPosterCard
import com.cyvilix.v3.ui.design.tokens.IzColor

/** A movie or series poster; without artwork the card shows the kind's icon. */
@Composable
fun PosterCard(
    title: String,
    coverUrl: String?,
    kind: ImageKind,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A blank URL turns into null, so "" or "  " builds no painter and brings in the icon below.
    val painter = coverUrl?.ifBlank { null }?.let { rememberAsyncImagePainter(it) }
    IzPosterCard(
        title = title,
        onClick = onClick,
        modifier = modifier,
        painter = painter,
        topStart = if (painter != null) null else {
            {
                // The icon depends only on kind; for example, a Series with no cover shows the Tv
                // icon.
                val icon = when (kind) {
                    ImageKind.Live -> Icons.Default.LiveTv
                    ImageKind.Movie -> Icons.Default.Movie
                    ImageKind.Series -> Icons.Default.Tv
                }
                Icon(icon, null, tint = IzColor.muted)
            }
        },
    )
}

/** A live channel's logo card. */
@Composable
fun LiveStreamCard(name: String, iconUrl: String?, onClick: () -> Unit) {
    // A painter is built only for a non-blank icon URL; isLive is always true here.
    IzChannelCard(
        name = name,
        onClick = onClick,
        painter = iconUrl?.ifBlank { null }?.let { rememberAsyncImagePainter(it) },
        isLive = true,
    )
}
