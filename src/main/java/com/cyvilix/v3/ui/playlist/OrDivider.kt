/*
 * Lays out a full-width row with a short "OR" label centred vertically between two horizontal
 * dividers, with 12dp gaps on each side of the label.
 */
package com.cyvilix.v3.ui.playlist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A rule with "OR" in its middle, between the URL field and the file picker. */
@Composable
internal fun OrDivider() {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Both dividers have weight 1f, so they split the width left after the label and gaps
        // equally and keep the label centred whatever its text width.
        HorizontalDivider(Modifier.weight(1f))
        Text("OR", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        HorizontalDivider(Modifier.weight(1f))
    }
}
