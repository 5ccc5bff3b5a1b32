/*
 * Compose back button that calls the supplied onBack lambda when tapped and shows a left-arrow
 * text glyph instead of an icon.
 */
package com.cyvilix.v3.ui.search

import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming")
internal class SearchBackButton(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onBack) {
            Text("←")
        }
    }
}
