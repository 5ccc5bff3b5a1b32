/*
 * Builds three clickable Compose cards: a wide TV card (16:9 by default), a 2:3 poster card and a
 * square channel tile. Each card reads the screen width and switches to a smaller width and font
 * when the screen is under 600dp. Each card creates one interaction source and passes it to both
 * izFocusVisuals and clickable, so the focus and press styling follows the card's own clicks. The
 * TV and poster cards draw their artwork through the private IzCardImage. The preview at the end
 * shows one card of each kind in a row.
 */
package com.cyvilix.v3.ui.design.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvilix.v3.ui.design.IzPreviewSurface
import com.cyvilix.v3.ui.design.focus.izFocusVisuals
import com.cyvilix.v3.ui.design.focus.rememberIzInteractionSource
import com.cyvilix.v3.ui.design.tokens.IzColor
import com.cyvilix.v3.ui.design.tokens.IzGradient
import com.cyvilix.v3.ui.design.tokens.IzRadius
import com.cyvilix.v3.ui.design.tokens.IzSize
import com.cyvilix.v3.ui.design.tokens.IzSpacing
import com.cyvilix.v3.ui.design.tokens.IzType

/**
 * The card's width is fixed and its image height comes from aspectRatio: a compact width of 156dp
 * at 16:9 gives an image about 87.75dp tall. Overlays are drawn in order: the image, then the
 * optional top-start slot, then the optional progress bar at the bottom. The subtitle line appears
 * only when subtitle is non-null.
 */
@Composable
fun IzTvCard(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    painter: Painter? = null,
    subtitle: String? = null,
    aspectRatio: Float = 16f / 9f,
    topStart: (@Composable () -> Unit)? = null,
    progress: Float? = null,
) {
    // Narrow screens (phones) get smaller cards and text.
    val compact = LocalConfiguration.current.screenWidthDp < 600
    // Because indication is null on clickable, there is no default ripple, and all visible focus
    // and press feedback comes from izFocusVisuals reading this same source.
    val interaction = rememberIzInteractionSource()
    val shape = RoundedCornerShape(IzRadius.card)
    Column(modifier = modifier.width(if (compact) 156.dp else IzSize.cardWidth)) {
        // Modifier order matters here: izFocusVisuals sits before clip, so its drawing is not cut
        // to the rounded shape. The background and click area come after clip, so they follow the
        // rounded corners.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(aspectRatio)
                .izFocusVisuals(interaction, shape)
                .clip(shape)
                .background(IzColor.surface2)
                .clickable(interactionSource = interaction, indication = null, onClick = onClick),
            contentAlignment = Alignment.TopStart,
        ) {
            // The image is composed first so that the later children of the Box stack on top of
            // it.
            IzCardImage(painter, title)
            if (topStart != null) Box(Modifier.align(Alignment.TopStart).padding(IzSpacing.xs)) { topStart() }
            // The progress value is handed to IzProgressBar unchanged, inset by IzSpacing.xs from
            // the bottom and both sides.
            if (progress != null) {
                Box(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(horizontal = IzSpacing.xs, vertical = IzSpacing.xs),
                ) { IzProgressBar(progress) }
            }
        }
        Text(
            text = title,
            style = IzType.card.copy(fontSize = if (compact) 13.sp else IzType.card.fontSize),
            color = IzColor.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = IzSpacing.xs),
        )
        if (subtitle != null) {
            Text(
                text = subtitle,
                style = IzType.description,
                color = IzColor.textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Same layout as the TV card, but with a fixed 2:3 ratio and no subtitle or progress. A compact
 * width of 112dp gives an image 168dp tall.
 */
@Composable
fun IzPosterCard(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    painter: Painter? = null,
    topStart: (@Composable () -> Unit)? = null,
) {
    val compact = LocalConfiguration.current.screenWidthDp < 600
    val interaction = rememberIzInteractionSource()
    val shape = RoundedCornerShape(IzRadius.card)
    Column(modifier = modifier.width(if (compact) 112.dp else IzSize.posterWidth)) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .izFocusVisuals(interaction, shape)
                .clip(shape)
                .background(IzColor.surface2)
                .clickable(interactionSource = interaction, indication = null, onClick = onClick),
            contentAlignment = Alignment.TopStart,
        ) {
            IzCardImage(painter, title)
            if (topStart != null) Box(Modifier.align(Alignment.TopStart).padding(IzSpacing.xs)) { topStart() }
        }
        Text(
            text = title,
            style = IzType.card.copy(fontSize = if (compact) 13.sp else IzType.card.fontSize),
            color = IzColor.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = IzSpacing.xs),
        )
    }
}

@Composable
fun IzChannelCard(
    name: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    painter: Painter? = null,
    isLive: Boolean = false,
) {
    val compact = LocalConfiguration.current.screenWidthDp < 600
    val interaction = rememberIzInteractionSource()
    val shape = RoundedCornerShape(IzRadius.card)
    // One value sets both the square tile and the column width, so the name label is exactly as
    // wide as the tile.
    val size = if (compact) 108.dp else IzSize.channelSize
    Column(modifier = modifier.width(size)) {
        Box(
            modifier = Modifier
                .size(size)
                .izFocusVisuals(interaction, shape)
                .clip(shape)
                .background(IzColor.surface2)
                .clickable(interactionSource = interaction, indication = null, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            if (painter != null) {
                // Fit keeps the whole logo visible inside the padding, unlike the Crop used for
                // card artwork.
                Image(painter, name, modifier = Modifier.padding(if (compact) IzSpacing.sm else IzSpacing.md).fillMaxSize(), contentScale = ContentScale.Fit)
            } else {
                // With no logo, the tile shows up to the first three characters in upper case, so
                // "Globo" becomes "GLO". Shorter names show in full, and an empty name shows
                // nothing.
                Text(name.take(3).uppercase(), color = IzColor.textSecondary, style = IzType.subtitle)
            }
            // The live badge is placed at the top start, over the logo or the initials.
            if (isLive) Box(Modifier.align(Alignment.TopStart).padding(IzSpacing.xs)) { IzBadge("AO VIVO", kind = IzBadgeKind.Live) }
        }
        Text(
            text = name,
            style = IzType.description.copy(fontSize = if (compact) 12.sp else IzType.description.fontSize),
            color = IzColor.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = IzSpacing.xs),
        )
    }
}

/**
 * With a null painter, a gradient fills the box so the card still shows its full aspect-ratio
 * area. The title doubles as the image's content description.
 */
@Composable
private fun IzCardImage(painter: Painter?, contentDescription: String) {
    if (painter != null) {
        Image(
            painter = painter,
            contentDescription = contentDescription,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    } else {
        Box(Modifier.fillMaxSize().background(IzGradient.surfacePlaceholder))
    }
}

/**
 * Preview only, with click handlers that do nothing. The TV card is given a subtitle and a 58%
 * progress bar, and the channel card shows the live badge.
 */
@Preview
@Composable
private fun IzCardsPreview() {
    IzPreviewSurface {
        Row {
            IzTvCard(title = "Faroeste Nacional 9", subtitle = "EPISODIO", progress = 0.58f, onClick = {})
            IzPosterCard(title = "Poster", onClick = {})
            IzChannelCard(name = "Globo", isLive = true, onClick = {})
        }
    }
}
