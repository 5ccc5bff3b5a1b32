package com.cyvilix.v3.ui.zapping

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

import com.cyvilix.v3.data.local.LiveStreamWithCategory

/**
 * Renders one channel row of the zapping list. Only the row matching the currently selected
 * channel is given [selectedChannelFocusRequester]; every other row gets no requester.
 */
internal class ZappingBodyChannelItem(
    private val items: List<LiveStreamWithCategory>,
    private val filtered: List<LiveStreamWithCategory>,
    private val selectedChannelFocusRequester: FocusRequester,
    private val enterFullscreen: () -> Unit,
    private val selected: MutableState<LiveStreamWithCategory?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val live = items[index]
        // Compares by id rather than by the whole object, so a re-fetched copy of the selected
        // channel still matches this row.
        val isSelected = live.id == selectedChannel(selected)?.id
        // The number shown is the position in the filtered list, 1-based; a channel absent from it
        // shows 0 because indexOf returns -1.
        ChannelRow(
            number = filtered.indexOf(live) + 1,
            channel = live,
            selected = isSelected,
            // Only the selected row gets the focus requester.
            requester = if (isSelected) selectedChannelFocusRequester else null,
            onClick =
                remember(isSelected, enterFullscreen, selected, live) {
                    channelClickAction(isSelected, enterFullscreen, live, selected)
                },
        )
    }
}

/** The channel selected in the zapping list, or null. */
internal fun selectedChannel(selected: MutableState<LiveStreamWithCategory?>): LiveStreamWithCategory? = selected.value

/** A row's click: fullscreen on the selected row, selection on the others. */
internal fun channelClickAction(
    rowSelected: Boolean,
    enterFullscreen: () -> Unit,
    row: LiveStreamWithCategory,
    selected: MutableState<LiveStreamWithCategory?>,
): () -> Unit = RowClickAction(rowSelected, enterFullscreen, row, selected)
