/*
 * Slides content up from just below the visible area to its resting position once, when first
 * composed. BoxWithConstraints gives the available height, which seeds an Animatable offset; a
 * one-time effect animates it to zero while the inner Box reads it each frame.
 */
package com.cyvilix.v3.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

const val ModalSlideDurationMs: Int = 320

/**
 * Wrapper that slides its child in from the bottom edge when first composed.
 */
@Composable
fun ModalSlideContainer(
    content: @Composable () -> Unit,
) {
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Pixel height of the space, so content starts fully below view, e.g. 1800 on an
        // 1800px-tall area.
        val initialY = constraints.maxHeight.toFloat()
        // remember keeps one Animatable, so later height changes neither reset nor restart it.
        val offsetY = remember { Animatable(initialY) }
        // The Unit key runs the animation once per entry into composition.
        LaunchedEffect(Unit) {
            offsetY.animateTo(
                targetValue = 0f,
                animationSpec = tween(
                    durationMillis = ModalSlideDurationMs,
                    easing = FastOutSlowInEasing,
                ),
            )
        }
        Box(
            contentAlignment = Alignment.TopStart,
            modifier = Modifier.offset { IntOffset(0, offsetY.value.roundToInt()) },
        ) {
            content()
        }
    }
}
