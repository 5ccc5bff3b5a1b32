/*
 * Maps the IzColor tokens onto one dark Material 3 color scheme and wraps content in MaterialTheme
 * with that scheme and IzTypography. IzPreviewSurface nests IzTheme around a Box painted with the
 * app background, so previewed components render on the same dark backdrop, optionally inset by
 * the lg spacing token.
 */
package com.cyvilix.v3.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.cyvilix.v3.ui.design.tokens.IzColor
import com.cyvilix.v3.ui.design.tokens.IzSpacing
import com.cyvilix.v3.ui.design.tokens.IzTypography

/**
 * Roles not named here keep the darkColorScheme defaults; onBackground and onSurface share
 * textPrimary, and secondary reuses primarySoft.
 */
private val IzDarkColors: ColorScheme = darkColorScheme(
    primary = IzColor.primary,
    onPrimary = IzColor.onPrimary,
    secondary = IzColor.primarySoft,
    background = IzColor.background,
    onBackground = IzColor.textPrimary,
    surface = IzColor.surface,
    onSurface = IzColor.textPrimary,
    surfaceVariant = IzColor.surface2,
    onSurfaceVariant = IzColor.textSecondary,
    error = IzColor.error,
    outline = IzColor.border,
)

@Composable
fun IzTheme(content: @Composable () -> Unit) {
    // No light scheme is offered, so the theme stays dark whatever the system setting.
    MaterialTheme(colorScheme = IzDarkColors, typography = IzTypography, content = content)
}

@Composable
fun IzPreviewSurface(padding: Boolean = true, content: @Composable () -> Unit) {
    IzTheme {
        Box(
            modifier = Modifier
                .background(IzColor.background)
                .then(if (padding) Modifier.padding(IzSpacing.lg) else Modifier)
        ) { content() }
    }
}
