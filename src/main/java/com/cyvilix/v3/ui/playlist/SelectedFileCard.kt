/*
 * Shows the chosen file's name in a rounded, full-width card with a folder icon and a trailing
 * clear button. The name takes the width left between the icon and the button. It is cut to one
 * line with an ellipsis, so a long name cannot push the button out of the card.
 */
package com.cyvilix.v3.ui.playlist

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** The picked playlist file, with a button that clears the choice. */
@Composable
internal fun SelectedFileCard(fileName: String, onClear: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        // Only start padding is set, because the trailing icon button brings its own touch area,
        // and that area also sets the row's height.
        Row(modifier = Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.FolderOpen, contentDescription = null)
            Spacer(Modifier.width(12.dp))
            Text(
                text = fileName,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSecondaryContainer,
            )
            // The card holds no state. Clearing only calls back, so the caller must drop the
            // chosen file for the card to go away.
            IconButton(onClick = onClear) { Icon(Icons.Default.Clear, contentDescription = "Clear file") }
        }
    }
}
