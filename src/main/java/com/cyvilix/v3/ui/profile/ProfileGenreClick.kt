package com.cyvilix.v3.ui.profile

import androidx.compose.runtime.MutableState

/**
 * Toggles one genre in the shared selection; the active flag is captured when the item is
 * composed, not read at click time.
 */
internal class ProfileGenreClick(
    private val active: Boolean,
    private val genre: String,
    private val selectedDelegate: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Deselects an active genre, otherwise adds it while fewer than 6 are selected
        selectedDelegate.value =
            if (active) selectedDelegate.value - genre
            else if (selectedDelegate.value.size < 6) selectedDelegate.value + genre
            else selectedDelegate.value
    }
}
