/*
 * Draws one clickable avatar cell of a lazy grid; tapping stores the cell's avatar number in the
 * shared avatarState, and each cell reads that state to show whether it is the selected one.
 */
package com.cyvilix.v3.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

internal class AvatarGridItem(
    private val items: List<Any?>,
    private val avatarState: MutableIntState,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // Each item must be a Number, else the cast throws.
        val avatar = (items[index] as Number).toInt()
        Box(
            modifier =
                Modifier.clickable(
                    onClick = remember(avatar) { ProfileAvatarClick(avatar, avatarState) },
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            ProfileAvatar(avatar, avatarState.intValue == avatar, 50)
        }
    }
}
