/*
 * Renders a titled horizontal strip: a header with the title, an optional uppercase label and an
 * optional see-all link, above a lazily composed row that passes each item to the caller's
 * itemContent. The header's font sizes and label spacing switch on the device screen width, not on
 * the width the row is given. A preview shows three square boxes with the label and no link.
 */
package com.cyvilix.v3.ui.design.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvilix.v3.R
import com.cyvilix.v3.ui.design.IzPreviewSurface
import com.cyvilix.v3.ui.design.tokens.IzColor
import com.cyvilix.v3.ui.design.tokens.IzSpacing
import com.cyvilix.v3.ui.design.tokens.IzType

/**
 * The row never reads the items themselves. It only hands each one, in list order, to itemContent,
 * so T can be any non-null type.
 */
@Composable
fun <T : Any> IzContentRow(
    title: String,
    items: List<T>,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onActionClick: (() -> Unit)? = null,
    itemContent: @Composable (T) -> Unit,
) {
    // Screens narrower than 600dp get the compact header sizing.
    val isCompact = LocalConfiguration.current.screenWidthDp < 600
    // The caller's modifier comes first and fillMaxWidth is appended after it. A width the caller
    // sets, such as 720dp in the preview, caps the fill.
    Column(modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = IzSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f, fill = false) lets a long title shrink to make room for the label and
            // link without stretching, so those trailing texts follow the title instead of being
            // pushed to the far edge.
            Text(
                title,
                modifier = Modifier.weight(1f, fill = false),
                color = IzColor.textPrimary,
                style = IzType.subtitle.copy(fontSize = if (isCompact) 20.sp else 26.sp),
            )
            // The label is independent of onActionClick and is not clickable. A row can show the
            // label, the link, both or neither.
            if (actionLabel != null) {
                Text(
                    actionLabel.uppercase(),
                    modifier = Modifier.padding(start = if (isCompact) 12.dp else IzSpacing.sm),
                    color = IzColor.live,
                    fontWeight = FontWeight.Black,
                    style = IzType.caption.copy(
                        fontSize = if (isCompact) 12.sp else 13.sp,
                        letterSpacing = if (isCompact) 0.5.sp else 2.sp,
                    ),
                )
            }
            // The link appears only when a handler is passed. Its text comes from string
            // resources, never from actionLabel.
            if (onActionClick != null) {
                Text(
                    text = stringResource(R.string.row_see_all),
                    modifier = Modifier
                        .padding(start = IzSpacing.md)
                        .clickable(onClick = onActionClick),
                    color = IzColor.textSecondary,
                    textAlign = TextAlign.End,
                    style = IzType.body,
                )
            }
        }
        LazyRow(
            contentPadding = PaddingValues(end = IzSpacing.md),
            horizontalArrangement = Arrangement.spacedBy(IzSpacing.md),
        ) {
            // With no key given, items are identified by position. An empty list leaves the header
            // above an empty row.
            items(items.size) { index -> itemContent(items[index]) }
        }
    }
}

/**
 * isCompact reads the preview device's screen width, so the 720dp modifier does not decide which
 * sizing is shown.
 */
@Preview
@Composable
private fun IzContentRowPreview() = IzPreviewSurface {
    IzContentRow(
        title = "Famille Cyvilix",
        items = listOf("Round 1", "Round 2", "Round 3"),
        actionLabel = "En direct",
        modifier = Modifier.width(720.dp),
    ) { item ->
        Box(
            modifier = Modifier
                .size(128.dp)
                .background(IzColor.surfaceHighest),
            contentAlignment = Alignment.Center,
        ) { Text(item, color = IzColor.textPrimary, style = IzType.button) }
    }
}
