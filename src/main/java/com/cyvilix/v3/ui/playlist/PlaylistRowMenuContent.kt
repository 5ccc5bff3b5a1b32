/*
 * Fills a row's dropdown with Edit and Delete entries, and each click first closes the menu
 * through the shared menuExpanded state, then runs its callback. Delete uses the theme's error
 * color for both its text and its icon.
 */
package com.cyvilix.v3.ui.playlist

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Dropdown menu contents for a playlist row.
 */
internal class PlaylistRowMenuContent(
    private val onEdit: () -> Unit,
    private val onDeleteRequest: () -> Unit,
    private val menuExpanded: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        val onEditClick = remember(onEdit) {
            {
                // Clearing the flag before calling onEdit leaves the menu closed whatever the
                // callback does next.
                menuExpanded.value = false
                onEdit()
            }
        }
        DropdownMenuItem(
            text = PlaylistScreenSlots.editText,
            onClick = onEditClick,
            leadingIcon = PlaylistScreenSlots.editIcon,
        )
        // Must run during composition, because itemColors and colorScheme are composable reads.
        val errorMenuColors = MenuDefaults.itemColors(
            textColor = MaterialTheme.colorScheme.error,
            leadingIconColor = MaterialTheme.colorScheme.error,
        )
        val onDeleteClick = remember(onDeleteRequest) {
            {
                menuExpanded.value = false
                onDeleteRequest()
            }
        }
        DropdownMenuItem(
            text = PlaylistScreenSlots.deleteText,
            onClick = onDeleteClick,
            leadingIcon = PlaylistScreenSlots.deleteIcon,
            colors = errorMenuColors,
        )
    }
}
