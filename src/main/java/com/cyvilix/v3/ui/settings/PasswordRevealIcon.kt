/*
 * Draws the icon for a password reveal toggle from the caller's shared boolean state. It picks
 * both the glyph and the localized description from that state but never changes it, so toggling
 * is left to the caller.
 */
package com.cyvilix.v3.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.cyvilix.v3.R

@Composable
internal fun PasswordRevealIcon(
    passwordRevealed: MutableState<Boolean>
) {
    // When the password is revealed (true), this shows VisibilityOff with the "hide" label; when
    // it is hidden, it shows Visibility with the "show" label.
    Icon(
        imageVector = if (passwordRevealed.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
        contentDescription = if (passwordRevealed.value) {
            stringResource(R.string.common_hide)
        } else {
            stringResource(R.string.common_show)
        },
        tint = MaterialTheme.colorScheme.primary
    )
}
