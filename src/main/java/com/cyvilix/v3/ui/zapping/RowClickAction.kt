package com.cyvilix.v3.ui.zapping

import androidx.compose.runtime.MutableState
import com.cyvilix.v3.data.local.LiveStreamWithCategory

// A click on the already selected row goes fullscreen; otherwise it selects the row.
internal class RowClickAction(
    private val rowSelected: Boolean,
    private val enterFullscreen: () -> Unit,
    private val row: LiveStreamWithCategory,
    private val selected: MutableState<LiveStreamWithCategory?>,
) : () -> Unit {
    override fun invoke() {
        // rowSelected is fixed when the action is built, so the action keeps the row's selection
        // state from the moment it was created.
        if (rowSelected) {
            enterFullscreen()
        } else {
            selected.value = row
        }
    }
}
