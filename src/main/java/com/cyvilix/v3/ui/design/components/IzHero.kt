/*
 * Draws a featured banner as layers in a rounded box: a placeholder gradient, an optional backdrop
 * image, a darkening scrim, and a bottom-aligned column of text and buttons. Screen width picks
 * between two sizings: under 600dp the banner is 300dp tall with smaller padding and title style,
 * otherwise 420dp with the hero style. Buttons come from IzButton, with play in the default style
 * and more in the secondary style.
 */
package com.cyvilix.v3.ui.design.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvilix.v3.ui.design.tokens.IzColor
import com.cyvilix.v3.ui.design.tokens.IzGradient
import com.cyvilix.v3.ui.design.tokens.IzOpacity
import com.cyvilix.v3.ui.design.tokens.IzRadius
import com.cyvilix.v3.ui.design.tokens.IzSpacing
import com.cyvilix.v3.ui.design.tokens.IzType

/**
 * Featured panel: optional backdrop under a scrim, then kicker, title, description and the play
 * and more buttons; a null [onPlay] leaves only the more button. [content] follows the buttons.
 */
@Composable
fun IzHero(
    title: String,
    onPlay: (() -> Unit)?,
    onMore: () -> Unit,
    playLabel: String,
    moreLabel: String,
    kicker: String,
    backdrop: Painter? = null,
    description: String? = null,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit = {},
) {
    // Read from the current configuration, so a rotation or window resize recomposes with the
    // other sizing, e.g. a 411dp-wide phone is compact and a 960dp-wide tablet is not.
    val compact = LocalConfiguration.current.screenWidthDp < 600
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(if (compact) 300.dp else 420.dp)
            .clip(RoundedCornerShape(IzRadius.hero))
            .background(IzGradient.surfacePlaceholder),
    ) {
        // Without a backdrop the placeholder gradient painted on the outer box shows through the
        // scrim.
        if (backdrop != null) {
            // The title doubles as the image's content description.
            Image(backdrop, title, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        // The scrim darkens towards the bottom so the text stays readable over any artwork.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(listOf(Color.Transparent, IzColor.background.copy(alpha = IzOpacity.ScrimHero)))
            )
        )
        Column(
            modifier = Modifier.align(Alignment.BottomStart).padding(if (compact) IzSpacing.md else IzSpacing.xl),
            verticalArrangement = Arrangement.spacedBy(IzSpacing.xs),
        ) {
            // The kicker is always uppercased and drawn in the live colour with extra letter
            // spacing.
            Text(kicker.uppercase(), color = IzColor.live, style = IzType.caption.copy(letterSpacing = 2.sp))
            // Long titles stop at two lines with an ellipsis, which keeps the buttons inside the
            // fixed banner height.
            Text(
                title,
                color = IzColor.textPrimary,
                style = if (compact) IzType.title else IzType.hero,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // A null or blank description adds no line and no gap.
            if (!description.isNullOrBlank()) {
                Text(description, color = IzColor.textSecondary, style = IzType.description, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(IzSpacing.sm), modifier = Modifier.padding(top = IzSpacing.xs)) {
                // With onPlay null the more button is the only one, and it moves to the start of
                // the row.
                if (onPlay != null) IzButton(text = playLabel, onClick = onPlay, icon = Icons.Filled.PlayArrow)
                IzButton(text = moreLabel, onClick = onMore, style = IzButtonStyle.Secondary)
            }
            // Extra content sits inside the same column, so it shares its spacing and bottom-start
            // alignment.
            content()
        }
    }
}
