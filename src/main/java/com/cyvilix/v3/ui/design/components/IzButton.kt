/*
 * Draws a rounded, fixed-height button whose fill, text colour, border and focus ring all depend
 * on an IzButtonStyle value. Three parallel when blocks map the style to container colour, content
 * colour and focus ring, and Secondary also gets a hairline border. One interaction source is
 * shared by the focus visuals and the click handler. When disabled, both fill and content are
 * faded with IzOpacity.Disabled and clicks are switched off.
 */
package com.cyvilix.v3.ui.design.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.cyvilix.v3.ui.design.IzPreviewSurface
import com.cyvilix.v3.ui.design.focus.izFocusVisuals
import com.cyvilix.v3.ui.design.focus.IzFocusRing
import com.cyvilix.v3.ui.design.focus.rememberIzInteractionSource
import com.cyvilix.v3.ui.design.tokens.IzBorder
import com.cyvilix.v3.ui.design.tokens.IzColor
import com.cyvilix.v3.ui.design.tokens.IzFocusScale
import com.cyvilix.v3.ui.design.tokens.IzOpacity
import com.cyvilix.v3.ui.design.tokens.IzRadius
import com.cyvilix.v3.ui.design.tokens.IzSize
import com.cyvilix.v3.ui.design.tokens.IzSpacing
import com.cyvilix.v3.ui.design.tokens.IzType

/**
 * Themed button with an optional leading icon, in primary or secondary style.
 */
@Composable
fun IzButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: IzButtonStyle = IzButtonStyle.Primary,
    icon: ImageVector? = null,
    enabled: Boolean = true,
) {
    // The same instance goes to izFocusVisuals and clickable, so interactions emitted by the
    // clickable are visible to the focus visuals.
    val interactionSource = rememberIzInteractionSource()
    val shape = RoundedCornerShape(IzRadius.md)

    val containerColor = when (style) {
        IzButtonStyle.Primary -> IzColor.primary
        IzButtonStyle.Secondary -> IzColor.surface2
    }

    val contentColor = when (style) {
        IzButtonStyle.Primary -> IzColor.onPrimary
        IzButtonStyle.Secondary -> IzColor.textPrimary
    }

    // The ring is picked to match the fill behind it: OnPrimary over the primary colour, OnDark
    // over surface2.
    val focusRing = when (style) {
        IzButtonStyle.Primary -> IzFocusRing.OnPrimary
        IzButtonStyle.Secondary -> IzFocusRing.OnDark
    }

    // Focus visuals come before clip, so anything they draw is not cut to the rounded shape; the
    // 96dp minimum width stops short labels from shrinking the button.
    val baseModifier = modifier
        .height(IzSize.buttonHeight)
        .defaultMinSize(minWidth = 96.dp)
        .izFocusVisuals(
            interactionSource = interactionSource,
            shape = shape,
            scale = IzFocusScale.Button,
            focusRing = focusRing,
        )

    // Order matters here: clip bounds the background and border to the shape, and padding comes
    // last so the clickable area includes it. Indication is null, so no default press effect is
    // drawn, and enabled=false stops onClick from firing.
    val styledModifier = baseModifier
        .clip(shape)
        .background(if (enabled) containerColor else containerColor.copy(alpha = IzOpacity.Disabled))
        .then(
            if (style == IzButtonStyle.Secondary) Modifier.border(IzBorder.hairline, IzColor.border, shape) else Modifier
        )
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            onClick = onClick,
        )
        .padding(horizontal = IzSize.buttonPadding)

    Box(modifier = styledModifier, contentAlignment = Alignment.Center) {
        // Uses the same opacity token as the container, so the icon and label dim along with the
        // fill.
        val finalContentColor = if (enabled) contentColor else contentColor.copy(alpha = IzOpacity.Disabled)
        Row(
            horizontalArrangement = Arrangement.spacedBy(IzSpacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The null content description leaves the icon decorative, with the label carrying the
            // meaning.
            icon?.let { imageVector ->
                Icon(imageVector, null, tint = finalContentColor)
            }
            Text(text, color = finalContentColor, style = IzType.button)
        }
    }
}

/**
 * Shows a primary button with an icon, a secondary button and a disabled button in the default
 * primary style, on a dark background.
 */
@Preview(name = "Buttons / LTR", showBackground = true, backgroundColor = 0xFF0A0F1E)
@Composable
private fun IzButtonPreview() = IzPreviewSurface {
    Row(horizontalArrangement = Arrangement.spacedBy(IzSpacing.sm), modifier = Modifier.padding(IzSpacing.xl)) {
        IzButton(text = "أرسل", onClick = {}, icon = Icons.Rounded.Send)
        IzButton(text = "Cancel", onClick = {}, style = IzButtonStyle.Secondary)
        IzButton(text = "Disabled", onClick = {}, enabled = false)
    }
}
