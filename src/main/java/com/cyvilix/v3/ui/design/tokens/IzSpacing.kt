/*
 * Ascending dp spacing, 4 to 96: steps of 4 to 16, 8 to 48, then wider.
 */
package com.cyvilix.v3.ui.design.tokens

import androidx.compose.ui.unit.dp

/**
 * Spacing scale (dp).
 */
object IzSpacing {
    val xxs = 4.dp
    val xs = 8.dp
    val sm = 12.dp
    val md = 16.dp
    val lg = 24.dp
    val xl = 32.dp
    val xxl = 40.dp
    val section = 48.dp
    val hero = 64.dp
    val screen = 96.dp
}
