/*
 * Fixes nine text styles by size, line height and weight, and hands them to a Material 3
 * Typography so its listed roles resolve to them. Font family, letter spacing and colour stay
 * unspecified here.
 */
package com.cyvilix.v3.ui.design.tokens

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Semantic text styles.
 */
object IzType {
    /**
     * Line height exceeds font size at every step; hero leaves 46 - 40 = 6 sp of leading.
     */
    val hero = TextStyle(fontSize = 40.sp, lineHeight = 46.sp, fontWeight = FontWeight.Black)
    val title = TextStyle(fontSize = 30.sp, lineHeight = 36.sp, fontWeight = FontWeight.Bold)
    val subtitle = TextStyle(fontSize = 22.sp, lineHeight = 28.sp, fontWeight = FontWeight.Bold)
    val category = TextStyle(fontSize = 18.sp, lineHeight = 24.sp, fontWeight = FontWeight.SemiBold)
    val card = TextStyle(fontSize = 15.sp, lineHeight = 20.sp, fontWeight = FontWeight.SemiBold)
    val body = TextStyle(fontSize = 15.sp, lineHeight = 22.sp, fontWeight = FontWeight.Normal)
    val description = TextStyle(fontSize = 13.sp, lineHeight = 18.sp, fontWeight = FontWeight.Normal)
    /**
     * button differs from card only in weight, Bold instead of SemiBold.
     */
    val button = TextStyle(fontSize = 15.sp, lineHeight = 20.sp, fontWeight = FontWeight.Bold)
    val caption = TextStyle(fontSize = 11.sp, lineHeight = 14.sp, fontWeight = FontWeight.Medium)
}

/**
 * `MaterialTheme.typography` — every used role mapped to a semantic [IzType] token;
 * the remaining roles keep the Material defaults.
 */
val IzTypography = Typography(
    displayLarge = IzType.hero,
    headlineLarge = IzType.title,
    headlineMedium = IzType.subtitle,
    titleLarge = IzType.category,
    titleMedium = IzType.card,
    bodyLarge = IzType.body,
    bodyMedium = IzType.description,
    labelLarge = IzType.button,
    labelSmall = IzType.caption,
)
