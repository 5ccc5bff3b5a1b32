/*
 * Draws a heading in the theme's titleMedium style and primary colour.
 */
package com.cyvilix.v3.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Title above a group of form fields.
 */
@Composable
fun SectionHeader(title: String, modifier: Modifier = Modifier) {
    // The caller's modifier goes to the Text unchanged, so spacing is set by the caller.
    Text(
        text = title,
        modifier = modifier,
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.primary,
    )
}
