package com.cyvilix.v3.ui.design.tokens

import androidx.compose.ui.unit.dp

/**
 * Border & focus-ring widths (dp).
 */
object IzBorder {
    /**
     * Hairline and separator share 1dp; changing one does not change the other.
     */
    val hairline = 1.dp
    val focusSeparator = 1.dp   // inner gap between control and focus ring
    val focus = 3.dp            // focus outline
}
