/*
 * Shows a top bar with a back button over the shared empty state for downloads; the body never
 * lists any entries, whatever playlistId is given.
 */
package com.cyvilix.v3.ui.downloads

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.cyvilix.v3.R
import com.cyvilix.v3.ui.favorites.EmptyState

/**
 * The playlist's local downloads. Nothing in the app starts a download, so the list is always
 * empty and the screen shows its empty state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DownloadsScreen(
    playlistId: String,
    onBack: () -> Unit,
) {
    // The scaffold's padding is passed to the empty state so its message is centred below the top
    // bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.screen_downloads)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The back arrow's content description comes from a string resource, so
                        // screen readers announce it.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.common_back))
                    }
                },
            )
        },
    ) { padding ->
        EmptyState(Icons.Default.Download, stringResource(R.string.empty_no_downloads), Modifier.padding(padding))
    }
}
