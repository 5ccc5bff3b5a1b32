/*
 * Renders one category row in a lazy list from an id-and-name pair picked by index, taking the
 * selection, the counts and the list-visibility flag from fields fixed at construction. One
 * interaction source drives both the focus styling and the click handler. Selecting a row calls
 * the callback first and then writes false to the shared visibility state.
 */
package com.cyvilix.v3.ui.zapping

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvilix.v3.ui.design.focus.izFocusVisuals
import com.cyvilix.v3.ui.design.focus.rememberIzInteractionSource
import com.cyvilix.v3.ui.design.tokens.IzColor
import com.cyvilix.v3.ui.design.tokens.IzRadius
import com.cyvilix.v3.ui.design.tokens.IzSpacing

// One row of the category list: name and channel count; clicking selects the category and closes the list.
private class CategoryItem(
    private val categories: List<Pair<String, String>>,
    private val selectedCategoryId: String,
    private val onSelectCategory: (String) -> Unit,
    private val showCategories: MutableState<Boolean>,
    private val categoryCounts: Map<String, Int>,
) {
    /**
     * index must lie within categories, or the lookup throws IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val (catId, catName) = categories[index]
        // This is plain string equality, so every row that shares the selected id is highlighted.
        val selected = catId == selectedCategoryId
        // The same source goes to clickable below, whose indication is null, so all press and
        // focus feedback comes from izFocusVisuals.
        val catInteraction = rememberIzInteractionSource()
        // Modifier order matters here. clip comes before background, so the highlight keeps the
        // rounded corners. padding comes after clickable, so the whole 44dp row takes clicks.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .izFocusVisuals(catInteraction, RoundedCornerShape(IzRadius.sm), 1.02f)
                    .clip(RoundedCornerShape(IzRadius.sm))
                    .background(if (selected) IzColor.rowSelected else Color.Transparent)
                    .clickable(
                        interactionSource = catInteraction,
                        indication = null,
                        onClick =
                            remember(onSelectCategory, catId) {
                                {
                                    // remember is keyed on the callback and the id, so the lambda
                                    // is rebuilt only when one of them changes. The category is
                                    // selected before the list is hidden.
                                    onSelectCategory(catId)
                                    showCategories.value = false
                                }
                            },
                    ).padding(horizontal = IzSpacing.xs),
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
            content = {
                Text(
                    catName.uppercase(),
                    modifier = Modifier.weight(1f),
                    color = if (selected) IzColor.primary else IzColor.textSecondary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(
                    (categoryCounts[catId] ?: 0).toString(),
                    color = if (selected) IzColor.primary else IzColor.muted,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            },
        )
    }
}
