/*
 * Ascending shadow depths in dp, from flat 0 up to 16 for modals.
 */
package com.cyvilix.v3.ui.design.tokens

import androidx.compose.ui.unit.dp

/**
 * Shadow / elevation levels (dp).
 */
object IzElevation {
    val none = 0.dp
    val soft = 4.dp
    val medium = 8.dp
    val modal = 16.dp
}
