/*
 * Builds a fixed-width navigation rail whose entries highlight by key and show a focus scale and
 * ring. The rail stacks the clock text, the top entries, a flexible spacer and the bottom entries.
 * Each entry owns one interaction source, which its clickable and izFocusVisuals share, so
 * keyboard or remote focus drives the scale and ring while a click reports the entry's key to
 * onSelect.
 */
package com.cyvilix.v3.ui.design.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cyvilix.v3.ui.design.focus.izFocusVisuals
import com.cyvilix.v3.ui.design.focus.rememberIzInteractionSource
import com.cyvilix.v3.ui.design.tokens.IzColor
import com.cyvilix.v3.ui.design.tokens.IzFocusScale
import com.cyvilix.v3.ui.design.tokens.IzRadius
import com.cyvilix.v3.ui.design.tokens.IzSpacing
import com.cyvilix.v3.ui.design.tokens.IzType

/**
 * Left navigation rail for large screens: the clock on top, [topItems] below it and [bottomItems]
 * at the foot. The entry whose key is [selected] is highlighted, across both lists.
 */
@Composable
fun IzSidebar(
    topItems: List<IzNavDestination>,
    selected: String,
    onSelect: (String) -> Unit,
    bottomItems: List<IzNavDestination>,
    clock: String,
    modifier: Modifier = Modifier,
) {
    // The rail is always 96dp wide and as tall as its parent allows; entries fill that width less
    // their horizontal padding.
    Column(
        modifier = modifier.fillMaxHeight().width(96.dp).background(IzColor.backgroundDeep).padding(vertical = IzSpacing.md),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(IzSpacing.xs),
    ) {
        Text(clock, color = IzColor.textSecondary, style = IzType.caption, modifier = Modifier.padding(bottom = IzSpacing.sm))
        // Selection is a plain key comparison, so an entry with the same key in both lists would
        // be highlighted twice.
        topItems.forEach { IzSidebarItem(it, it.key == selected, onSelect) }
        // The weighted spacer takes all free height and pushes the bottom entries to the foot of
        // the rail.
        Spacer(Modifier.weight(1f))
        bottomItems.forEach { IzSidebarItem(it, it.key == selected, onSelect) }
    }
}

/**
 * Draws one rail entry: an icon over a one-line label, on a selected or plain background. The
 * clickable has no indication, so the focus visuals and the selected background are its only
 * feedback.
 */
@Composable
private fun IzSidebarItem(destination: IzNavDestination, isSelected: Boolean, onSelect: (String) -> Unit) {
    // Remembered per entry, so each entry tracks its own focus.
    val interaction = rememberIzInteractionSource()
    val shape = RoundedCornerShape(IzRadius.md)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = IzSpacing.xs)
            .izFocusVisuals(interaction, shape, IzFocusScale.Sidebar)
            .clip(shape)
            .background(if (isSelected) IzColor.rowSelected else IzColor.backgroundDeep)
            .clickable(interactionSource = interaction, indication = null) { onSelect(destination.key) }
            .padding(vertical = IzSpacing.xs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The selected entry's icon takes the primary colour, the others the secondary text
        // colour.
        Icon(destination.icon, null, tint = if (isSelected) IzColor.primary else IzColor.textSecondary)
        // Long labels are cut to one centred line with an ellipsis so every entry keeps the same
        // height.
        Text(
            destination.label,
            color = if (isSelected) IzColor.textPrimary else IzColor.textSecondary,
            style = IzType.caption,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
    }
}
