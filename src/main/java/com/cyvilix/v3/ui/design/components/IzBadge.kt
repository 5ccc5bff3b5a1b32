/*
 * Draws a short text label as a rounded pill whose background and text colors come from the
 * IzBadgeKind. The colors are resolved first, then applied through one modifier chain after the
 * caller's modifier. A private preview shows the three kinds side by side on the themed preview
 * surface.
 */
package com.cyvilix.v3.ui.design.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.cyvilix.v3.ui.design.IzPreviewSurface
import com.cyvilix.v3.ui.design.tokens.IzColor
import com.cyvilix.v3.ui.design.tokens.IzRadius
import com.cyvilix.v3.ui.design.tokens.IzType

@Composable
fun IzBadge(text: String, modifier: Modifier = Modifier, kind: IzBadgeKind = IzBadgeKind.Info) {
    // The when is exhaustive over the enum, so a new IzBadgeKind will not compile until it is
    // mapped here; Warning borrows onLive as its text color.
    val (bg, fg) = when (kind) {
        IzBadgeKind.Live -> IzColor.live to IzColor.onLive
        IzBadgeKind.Info -> IzColor.surface2 to IzColor.textPrimary
        IzBadgeKind.Warning -> IzColor.warning to IzColor.onLive
    }
    Row(
        modifier = modifier.clip(RoundedCornerShape(IzRadius.sm)).background(bg)
            .padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Center,
    ) { Text(text, color = fg, style = IzType.caption.copy(fontWeight = FontWeight.Bold)) }
}

@Preview(showBackground = true, backgroundColor = 0xFF0A0A0B)
@Composable
private fun IzBadgePreview() {
    IzPreviewSurface {
        Row(horizontalArrangement = Arrangement.spacedBy(25.dp)) {
            IzBadge("LIVE")
            IzBadge("DEMO", kind = IzBadgeKind.Warning)
            IzBadge("?", kind = IzBadgeKind.Info)
        }
    }
}
