/*
 * Draws one genre chip of a lazy grid: the chip checks whether its genre is in the shared
 * selectedGenres set and colours itself by that, and a tap hands the current state to
 * ProfileGenreClick, which rewrites the set.
 */
package com.cyvilix.v3.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class GenreGridItem(
    private val items: List<Any?>,
    private val selectedGenres: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // Each item must be a String, else the cast throws.
        val genre = (items[index]) as String
        val active = genre in selectedGenres.value
        Text(
            text = genre,
            modifier =
                Modifier
                    .clip(RoundedCornerShape(18.dp))
                    .background(if (active) Color(0xFFE30613) else Color(0xFF191919))
                    .clickable(
                        onClick = remember(active, genre) { ProfileGenreClick(active, genre, selectedGenres) },
                    ).padding(horizontal = 0.dp, vertical = 10.dp),
            color = Color.White,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
    }
}
