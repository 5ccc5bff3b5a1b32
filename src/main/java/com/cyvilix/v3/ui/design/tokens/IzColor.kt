package com.cyvilix.v3.ui.design.tokens

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Colour palette: a near-black dark theme with a red brand accent.
 */
object IzColor {
    /**
     * onPrimary also colours the focus ring on primary surfaces.
     */
    val primary = Color(0xFFE50914)
    val onPrimary = Color(0xFFFFFFFF)
    val primarySoft = Color(0xFFFF5A5F)
    /**
     * background, at reduced alpha, forms the bottom of the hero scrim.
     */
    val background = Color(0xFF0A0A0B)
    val backgroundDeep = Color(0xFF050506)
    val surface = Color(0xFF141416)
    val surface2 = Color(0xFF1E1E21)
    val surfaceHighest = Color(0xFF2A2A2E)
    val textPrimary = Color(0xFFF5F5F5)
    val textSecondary = Color(0xFFB3B3B3)
    val muted = Color(0xFF7A7A80)
    val border = Color(0xFF34343A)
    val error = Color(0xFFFF5449)
    val live = Color(0xFFE52235)
    val onLive = Color(0xFFFFFFFF)
    val warning = Color(0xFFFFB020)
    /**
     * rowSelected is the fill of the selected sidebar entry.
     */
    val rowSelected = Color(0xFF26262B)
}

/**
 * Gradients drawn where artwork is missing or loading.
 */
object IzGradient {
    val surfacePlaceholder = Brush.linearGradient(listOf(IzColor.surface2, IzColor.surfaceHighest))
}
