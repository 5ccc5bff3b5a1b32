package com.cyvilix.v3.ui.design.tokens

import androidx.compose.ui.unit.dp

/**
 * Corner-radius scale (dp).
 */
object IzRadius {
    val sm = 8.dp
    val md = 12.dp
    val card = 18.dp
    val dialog = 20.dp
    val hero = 24.dp
    /**
     * 999dp exceeds any control half-height, so corners clamp into a full pill.
     */
    val pill = 999.dp    // full pill
}
