package com.cyvilix.v3.ui.design.tokens

import androidx.compose.material3.Typography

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
