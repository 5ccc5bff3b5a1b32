/*
 * Draws a horizontal progress bar as a full-width track with an inner fill box sized to a fraction
 * of the track's width; both clip to the same pill shape.
 */
package com.cyvilix.v3.ui.design.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.tooling.preview.Preview

import com.cyvilix.v3.ui.design.IzPreviewSurface
import com.cyvilix.v3.ui.design.tokens.IzColor
import com.cyvilix.v3.ui.design.tokens.IzRadius
import com.cyvilix.v3.ui.design.tokens.IzSize

/**
 * Zemin: [IzColor.border], ilerleme: [IzColor.primary].
 * [progress] 0f–1f aralığında — dışındaki değerler sessizce clamp edilir.
 */
@Composable
fun IzProgressBar(
    progress: Float,
    modifier: Modifier = Modifier,
) {
    // Out-of-range input such as 1.3 becomes 1f (full width) and -0.2 becomes 0f, leaving only the
    // track visible.
    val clamped = progress.coerceIn(0f, 1f)
    val shape = RoundedCornerShape(IzRadius.pill)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(IzSize.progressThickness)
            .clip(shape)
            .background(IzColor.border),
    ) {
        // fillMaxWidth takes a fraction of the track width, so 0.4 fills 40%; clipping with the
        // shared shape rounds the fill's end as well.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth(clamped)
                .clip(shape)
                .background(IzColor.primary),
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun IzProgressBarPreview() {
    IzPreviewSurface {
        IzProgressBar(progress = 0.4f)
    }
}
