/*
 * Renders one saved playlist as a clickable list item with its name, a label and an icon for its
 * kind, and a trailing overflow button that opens a dropdown menu. The menu's open flag is state
 * owned by this row. The button sets the flag and dismissing clears it. The same flag object is
 * also passed to the remembered menu content together with the edit and delete callbacks.
 */
package com.cyvilix.v3.ui.playlist

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistPlay
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.cyvilix.v3.model.Playlist
import com.cyvilix.v3.model.PlaylistKind

/**
 * One saved playlist: its name and kind; a tap opens it, the overflow menu edits or deletes it.
 */
@Composable
internal fun PlaylistRow(
    playlist: Playlist,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    onEdit: () -> Unit,
    onDeleteRequest: () -> Unit,
) {
    // Each row holds its own flag, so opening one row's menu leaves the other rows' menus closed.
    val menuExpanded = remember { mutableStateOf(false) }
    // The menu content is rebuilt only when a callback or the flag object changes, so
    // recompositions with the same lambdas reuse one instance.
    val menuContent = remember(onEdit, onDeleteRequest, menuExpanded) {
        PlaylistRowMenuContent(onEdit, onDeleteRequest, menuExpanded)
    }
    ListItem(
        modifier = modifier.clickable(onClick = onClick),
        headlineContent = { Text(playlist.name) },
        supportingContent = {
            Text(
                when (playlist.kind) {
                    // The when is an expression over the kind, so adding a kind stops this from
                    // compiling until it gets a label. The icon below is different: any kind other
                    // than M3U gets the TV icon.
                    PlaylistKind.XTREAM -> "Xtream"
                    PlaylistKind.M3U -> "M3U"
                },
            )
        },
        leadingContent = {
            Icon(
                if (playlist.kind == PlaylistKind.M3U) Icons.AutoMirrored.Filled.PlaylistPlay else Icons.Default.LiveTv,
                contentDescription = null,
            )
        },
        trailingContent = {
            Box {
                IconButton(
                    onClick = { menuExpanded.value = true },
                    content = PlaylistScreenSlots.menuIcon,
                )
                // The menu sits in the same Box as the button so it opens from the button's
                // position.
                DropdownMenu(
                    expanded = menuExpanded.value,
                    onDismissRequest = { menuExpanded.value = false },
                ) {
                    with(menuContent) { invoke() }
                }
            }
        },
    )
}
