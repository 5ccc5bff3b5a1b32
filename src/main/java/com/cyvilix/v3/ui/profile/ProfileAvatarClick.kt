/*
 * Click handler storing its avatar number in avatarState, which selects that avatar.
 */
package com.cyvilix.v3.ui.profile

import androidx.compose.runtime.MutableIntState

internal class ProfileAvatarClick(
    private val index: Int,
    private val avatarState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        avatarState.intValue = index
    }
}
