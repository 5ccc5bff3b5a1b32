/*
 * Shows two tappable rows, one for downloads and one for playlist history, with a divider between
 * them. Each row has a headline, a supporting line and a trailing arrow. A tap goes straight to
 * the matching callback from the caller; nothing else happens here.
 */
package com.cyvilix.v3.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.cyvilix.v3.R

@Composable
internal fun PlaylistSettingsListItems(
    onOpenDownloads: () -> Unit,
    onOpenHistory: () -> Unit,
) {
    // Both rows pass true to clickableEnabled, so as written neither row has a disabled state.
    val clickableColors = clickableListItemColors()

    // The arrow's contentDescription is null, which marks it as decorative. Accessibility services
    // then read only the row's headline and supporting texts.
    ListItem(
        headlineContent = { Text(stringResource(R.string.downloads)) },
        modifier = Modifier.clickableEnabled(true, onClick = onOpenDownloads),
        supportingContent = { Text(stringResource(R.string.manage_local_downloads)) },
        trailingContent = {
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
            )
        },
        colors = clickableColors,
    )
    Divider()
    // The history row gets its own clickableListItemColors call instead of reusing
    // clickableColors, so each row's colors come from a separate call.
    val historyColors = clickableListItemColors()
    ListItem(
        headlineContent = { Text(stringResource(R.string.playlist_title_history)) },
        modifier = Modifier.clickableEnabled(true, onClick = onOpenHistory),
        supportingContent = { Text(stringResource(R.string.playlist_view_history)) },
        trailingContent = {
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
            )
        },
        colors = historyColors,
    )
}
