package com.cyvilix.v3.ui.playlist

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cyvilix.v3.R

/** The playlist screen's fixed pieces of content, shared by every row and the top bar. */
internal object PlaylistScreenSlots {
    /** Top bar title. */
    val title: @Composable () -> Unit = { Text(stringResource(R.string.screen_playlists)) }

    /** Top bar "add playlist" icon, which opens the type sheet. */
    val addIcon: @Composable () -> Unit = { Icon(Icons.Default.Add, contentDescription = "Add playlist") }

    /** A row's overflow menu icon. */
    val menuIcon: @Composable () -> Unit = { Icon(Icons.Default.MoreVert, contentDescription = "Playlist options") }

    /**
     * Label for a row menu's edit action, taken from string resources.
     */
    val editText: @Composable () -> Unit = { Text(stringResource(R.string.common_edit)) }

    /**
     * The edit and delete icons have no content description because the text beside them already
     * names the action.
     */
    val editIcon: @Composable () -> Unit = { Icon(Icons.Default.Edit, contentDescription = null) }

    val deleteText: @Composable () -> Unit = { Text(stringResource(R.string.common_delete)) }

    val deleteIcon: @Composable () -> Unit = { Icon(Icons.Default.Delete, contentDescription = null) }
}
