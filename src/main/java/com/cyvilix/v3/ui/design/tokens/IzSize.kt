package com.cyvilix.v3.ui.design.tokens

import androidx.compose.ui.unit.dp

/**
 * Component sizes (dp) for the large-screen layout; compact screens override some of them at the
 * call site.
 */
object IzSize {
    /**
     * Editing these changes every large-screen component that reads them.
     */
    val buttonHeight = 48.dp
    val buttonPadding = 24.dp
    val cardWidth = 260.dp
    val posterWidth = 150.dp
    val channelSize = 132.dp
    val progressThickness = 4.dp
}
