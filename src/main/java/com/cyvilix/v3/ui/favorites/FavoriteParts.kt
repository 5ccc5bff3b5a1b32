/*
 * Holds the small building blocks of the favourites screens: a segmented row that switches between
 * favourite kinds, a centred empty-state message, and poster cards for movies and series. Cards
 * pass their image URL to a Coil painter and their title and click handler to IzPosterCard.
 */
package com.cyvilix.v3.ui.favorites

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.rememberAsyncImagePainter
import com.cyvilix.v3.R
import com.cyvilix.v3.data.local.SeriesWithCategory
import com.cyvilix.v3.data.local.VodStreamWithCategory
import com.cyvilix.v3.ui.design.components.IzPosterCard
import com.cyvilix.v3.ui.design.tokens.IzColor
import com.cyvilix.v3.ui.design.tokens.IzType

/**
 * One segmented button per FavoriteType entry, in declaration order; the selected one is the one
 * equal to selected, and a click only reports the option to onSelect.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun FavoriteTypeSegmentedButtons(
    selected: FavoriteType,
    onSelect: (FavoriteType) -> Unit,
    modifier: Modifier = Modifier,
) {
    SingleChoiceSegmentedButtonRow(modifier) {
        // itemShape gets the index and entry count, so the first and last buttons receive the
        // rounded outer ends.
        FavoriteType.entries.forEachIndexed { index, option ->
            SegmentedButton(
                selected = selected == option,
                onClick = { onSelect(option) },
                shape = SegmentedButtonDefaults.itemShape(index, FavoriteType.entries.size),
            ) {
                Text(
                    stringResource(
                        when (option) {
                            // LIVE reuses the search type label, while VOD and SERIES reuse the
                            // movies and series screen titles.
                            FavoriteType.LIVE -> R.string.search_type_live
                            FavoriteType.VOD -> R.string.screen_movies
                            FavoriteType.SERIES -> R.string.screen_series
                        },
                    ),
                )
            }
        }
    }
}

/** A centred icon and message where a list has nothing to show, with an optional action below. */
@Composable
internal fun EmptyState(
    icon: ImageVector,
    message: String,
    modifier: Modifier = Modifier,
    action: (@Composable () -> Unit)? = null,
) {
    // Fills the space it is given and centres its children vertically with 12dp between them.
    Column(
        modifier = modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = null, tint = IzColor.muted, modifier = Modifier.size(48.dp))
        Text(message, style = IzType.body, color = IzColor.textSecondary, textAlign = TextAlign.Center)
        // The action slot is drawn only when a caller passes one.
        action?.invoke()
    }
}

@Composable
internal fun VodFavoriteCard(item: VodStreamWithCategory, onClick: () -> Unit) {
    // The stream icon URL is handed to Coil as is; the card decides how a missing image looks.
    IzPosterCard(title = item.stream.name, onClick = onClick, painter = rememberAsyncImagePainter(item.stream.streamIcon))
}

@Composable
internal fun SeriesFavoriteCard(item: SeriesWithCategory, onClick: () -> Unit) {
    // Same as the movie card, but with the series name and cover.
    IzPosterCard(title = item.series.name, onClick = onClick, painter = rememberAsyncImagePainter(item.series.cover))
}
