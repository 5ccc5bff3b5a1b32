/*
 * Draws a centered top app bar with a title and an add button whose click sets the shared
 * showTypeSheet flag to true. Resetting that flag is left to other holders of the state.
 */
package com.cyvilix.v3.ui.playlist

import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Playlist screen top app bar.
 */
internal class PlaylistScreenTopBar(
    private val showTypeSheet: MutableState<Boolean>,
) {
    /**
     * Opt-in is needed because CenterAlignedTopAppBar is an experimental Material 3 API.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        CenterAlignedTopAppBar(
            title = PlaylistScreenSlots.title,
            actions = {
                val openSheet = remember {
                    { showTypeSheet.value = true }
                }
                IconButton(
                    onClick = openSheet,
                    content = PlaylistScreenSlots.addIcon,
                )
            },
        )
    }
}
