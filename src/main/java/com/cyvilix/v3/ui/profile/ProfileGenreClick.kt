package com.cyvilix.v3.ui.profile

import androidx.compose.runtime.MutableState

/**
 * Toggles one genre in the shared selection; the active flag is captured when the item is
 * composed, not read at click time.
 */
internal class ProfileGenreClick(
    private val active: Boolean,
    private val genre: String,
    private val selectedGenres: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Deselects an active genre, otherwise adds it while fewer than 6 are selected
        selectedGenres.value =
            if (active) selectedGenres.value - genre
            else if (selectedGenres.value.size < 6) selectedGenres.value + genre
            else selectedGenres.value
    }
}
