/*
 * Provides the small building blocks of the profile settings screens: section headings, switch and
 * dropdown rows, an action button and a numbered avatar. The rows hold no value of their own. The
 * caller passes the current value and a callback, and must store what the callback reports and
 * recompose with it, or the row keeps showing the old value. Only DropdownSetting keeps state:
 * whether its menu is open. Avatars take their fill from AVATAR_COLORS by index, wrapping round
 * the list.
 */
package com.cyvilix.v3.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvilix.v3.ui.design.components.IzButton
import com.cyvilix.v3.ui.design.components.IzButtonStyle
import com.cyvilix.v3.ui.design.tokens.IzColor
import com.cyvilix.v3.ui.design.tokens.IzRadius
import com.cyvilix.v3.ui.design.tokens.IzSpacing
import com.cyvilix.v3.ui.design.tokens.IzType

/** Preferences file of the network settings; the DNS choice (AppDns) and the proxy switch live here. */
const val NETWORK_PREFS = "cyvilix_mobile_network"

/** Heading of one settings section with its one-line explanation. */
@Composable
fun SectionTitle(title: String, subtitle: String) {
    Column(Modifier.fillMaxWidth().padding(top = IzSpacing.md)) {
        Text(title, style = IzType.category, color = IzColor.textPrimary)
        Text(subtitle, style = IzType.description, color = IzColor.textSecondary)
    }
}

/** A settings row with a switch; the whole row toggles it. */
@Composable
fun SwitchSetting(title: String, subtitle: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // Clip comes before background and clickable, so the fill and the ripple follow the rounded
    // corners. Padding comes after clickable, so the padded edge is tappable too. A row tap
    // reports the inverse of the checked value it was given.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(IzRadius.md)).background(IzColor.surface).clickable { onCheckedChange(!checked) }
            .padding(IzSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the texts the leftover width, which keeps the switch at the right edge.
        Column(Modifier.weight(1f)) {
            Text(title, style = IzType.body, color = IzColor.textPrimary)
            Text(subtitle, style = IzType.caption, color = IzColor.textSecondary)
        }
        // Tapping the switch itself reports its new value through the same callback as a row tap.
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/** A settings row showing the selected option; a tap opens the list of [options]. */
@Composable
fun DropdownSetting(title: String, selected: String, options: List<String>, onSelect: (String) -> Unit) {
    // Plain remember: the menu starts closed, and its open state is lost when the row leaves the
    // composition.
    var expanded by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxWidth()) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(IzRadius.md)).background(IzColor.surface).clickable { expanded = true }
                .padding(IzSpacing.sm),
        ) {
            Text(title, style = IzType.body, color = IzColor.textPrimary)
            Text(selected, style = IzType.caption, color = IzColor.primarySoft)
        }
        // Dismissing closes the menu without calling onSelect; picking an item closes it before
        // reporting the option.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEach { option ->
                DropdownMenuItem(text = { Text(option) }, onClick = { expanded = false; onSelect(option) })
            }
        }
    }
}

/** The settings screens' action button: an [IzButton] in the primary or secondary style. */
@Composable
fun IzAction(
    text: String,
    icon: ImageVector?,
    primary: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    IzButton(
        text = text,
        onClick = onClick,
        modifier = modifier,
        style = if (primary) IzButtonStyle.Primary else IzButtonStyle.Secondary,
        icon = icon,
    )
}

/** Avatar [index] as a solid circle in its own colour with its number; the selected one is ringed. */
@Composable
fun ProfileAvatar(index: Int, selected: Boolean, sizeDp: Int) {
    // floorMod keeps the colour index in range even for negative values: with 8 colours, index 9
    // picks position 1 and index -1 picks position 7. The ring is added only when selected.
    Box(
        Modifier.size(sizeDp.dp).clip(CircleShape).background(AVATAR_COLORS[Math.floorMod(index, AVATAR_COLORS.size)])
            .then(if (selected) Modifier.border(3.dp, IzColor.textPrimary, CircleShape) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // The label counts from 1. The font is a third of the diameter by integer division, so
        // sizeDp 50 gives 16.sp.
        Text("${index + 1}", color = Color.White, fontSize = (sizeDp / 3).sp)
    }
}

/**
 * Positions matter: an avatar's colour is its index modulo the list size, so reordering or
 * resizing the list changes the colours of existing avatars.
 */
internal val AVATAR_COLORS = listOf(
    Color(0xFFE50914), Color(0xFF1E88E5), Color(0xFF43A047), Color(0xFFFB8C00),
    Color(0xFF8E24AA), Color(0xFF00897B), Color(0xFF6D4C41), Color(0xFF546E7A),
)
