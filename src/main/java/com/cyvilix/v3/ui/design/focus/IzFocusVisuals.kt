package com.cyvilix.v3.ui.design.focus

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Shape
import com.cyvilix.v3.ui.design.tokens.IzBorder
import com.cyvilix.v3.ui.design.tokens.IzColor
import com.cyvilix.v3.ui.design.tokens.IzFocusScale
import com.cyvilix.v3.ui.design.tokens.IzMotion

/**
 * One interaction source per focusable element, shared by its clickable and its focus visuals.
 */
@Composable
fun rememberIzInteractionSource(): MutableInteractionSource = remember { MutableInteractionSource() }

/**
 * While [interactionSource] is focused the element grows to [scale] and gets a ring in the colour
 * that [focusRing] names; at rest it is drawn unchanged.
 */
fun Modifier.izFocusVisuals(
    interactionSource: InteractionSource,
    shape: Shape,
    scale: Float = IzFocusScale.Card,
    focusRing: IzFocusRing = IzFocusRing.OnDark,
): Modifier = composed {
    // Reads focus from the same source the clickable reports to. Without a shared source, nothing
    // would change.
    val focused by interactionSource.collectIsFocusedAsState()
    // Scale animates both into focus and back to Rest, using the Fast duration.
    val animatedScale by animateFloatAsState(if (focused) scale else IzFocusScale.Rest, tween(IzMotion.Fast))
    val ringColor = when (focusRing) {
        IzFocusRing.OnDark -> IzColor.textPrimary
        IzFocusRing.OnPrimary -> IzColor.onPrimary
    }
    // Scale is applied outside the border, so the ring grows with the element. The ring itself
    // appears and disappears without animation.
    scale(animatedScale).then(if (focused) Modifier.border(IzBorder.focus, ringColor, shape) else Modifier)
}
