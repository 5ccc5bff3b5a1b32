/*
 * Builds the dashboard's horizontal shelves and the phone catalogue header. CategoryShelf only
 * frames content that the caller supplies. ContinueWatchingShelf observes the watch history and
 * redraws whenever it changes. RecentlyAddedShelf queries the newest movies once for each playlist
 * and limit. Both data shelves reach the database by casting the application context to
 * CyviLixApp, and they take no space at all when they have nothing to show.
 */
package com.cyvilix.v3.ui.dashboard

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlaylistPlay
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.rememberAsyncImagePainter
import com.cyvilix.v3.CyviLixApp
import com.cyvilix.v3.R
import com.cyvilix.v3.data.local.VodStreamWithCategory
import com.cyvilix.v3.ui.history.open
import com.cyvilix.v3.ui.design.components.IzContentRow
import com.cyvilix.v3.ui.design.components.IzTvCard
import com.cyvilix.v3.ui.design.tokens.IzColor
import com.cyvilix.v3.ui.design.tokens.IzSpacing
import com.cyvilix.v3.ui.design.tokens.IzType

/** A titled shelf with its item count and a "see all" action above [content]. */
@Composable
fun CategoryShelf(
    title: String,
    totalCount: Int,
    isLoading: Boolean,
    onOpenAll: () -> Unit,
    content: @Composable () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(vertical = IzSpacing.xs)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = IzSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, color = IzColor.textPrimary, style = IzType.category, maxLines = 1)
            Spacer(Modifier.size(IzSpacing.xs))
            // While the streams load an empty shelf shows a spinner instead of a zero.
            if (isLoading && totalCount == 0) {
                CircularProgressIndicator(Modifier.size(14.dp), color = IzColor.muted, strokeWidth = 2.dp)
            } else {
                // Once loading ends, a real zero is shown as "0". While loading, a count above
                // zero is shown as it stands.
                Text(totalCount.toString(), color = IzColor.muted, style = IzType.caption)
            }
            // The weighted spacer pushes "see all" to the right edge, whatever the length of the
            // title.
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onOpenAll) { Text(stringResource(R.string.row_see_all), color = IzColor.primary) }
        }
        // The content is placed under the header row, and no horizontal padding is added to it
        // here.
        content()
    }
}

/**
 * Recently watched items of the playlist, newest first, with their progress; [contentTypeFilter]
 * keeps one history type ("live", "vod", "series") and null keeps all.
 */
@Composable
fun ContinueWatchingShelf(
    playlistId: String,
    onResumeMovie: (streamId: Int) -> Unit,
    onResumeEpisode: (episodeId: String) -> Unit,
    onPlayLive: (streamId: Int) -> Unit,
    contentTypeFilter: String? = null,
    modifier: Modifier = Modifier,
) {
    // The cast throws unless the application object is a CyviLixApp.
    val app = LocalContext.current.applicationContext as CyviLixApp
    // The flow is remembered per playlist, so a recomposition does not restart the query; at most
    // 20 entries come back before filtering.
    val history by remember(playlistId) { app.database.watchHistoryDao().observeRecent(playlistId, limit = 20) }
        .collectAsState(initial = emptyList())
    // The filter runs after the limit of 20, so filtering on "live" can show fewer live entries
    // than the history holds.
    val items = history.filter { contentTypeFilter == null || it.type == contentTypeFilter }
    // With nothing watched yet the shelf takes no space.
    if (items.isEmpty()) return
    // Each tap is handed to open with the three callbacks. Progress is position over duration: for
    // example, 30000 of 120000 ms gives 0.25, and a zero duration gives no bar.
    IzContentRow(
        title = stringResource(R.string.shelf_continue_watching),
        items = items,
        modifier = modifier.padding(horizontal = IzSpacing.md, vertical = IzSpacing.xs),
    ) { entry ->
        IzTvCard(
            title = entry.title,
            onClick = { entry.open(onResumeMovie, onResumeEpisode, onPlayLive) },
            painter = entry.imageUrl?.ifBlank { null }?.let { rememberAsyncImagePainter(it) },
            subtitle = entry.secondaryTitle,
            progress = if (entry.durationMs > 0) entry.positionMs.toFloat() / entry.durationMs else null,
        )
    }
}

/** The playlist's newest movies as posters. */
@Composable
fun RecentlyAddedShelf(
    playlistId: String,
    onOpenMovie: (streamId: Int) -> Unit,
    modifier: Modifier = Modifier,
    limit: Int = 20,
) {
    val app = LocalContext.current.applicationContext as CyviLixApp
    // The state is remembered per playlist, so after a playlist change it starts empty until the
    // new query returns.
    val movies = remember(playlistId) { mutableStateOf<List<VodStreamWithCategory>>(emptyList()) }
    // Runs again when the playlist or the limit changes; a failed query is caught and leaves the
    // list empty, which hides the shelf.
    LaunchedEffect(playlistId, limit) {
        movies.value = runCatching { app.database.vodStreamDao().recentlyAdded(playlistId, limit) }
            .getOrDefault(emptyList())
    }
    // The list stays empty until the first query finishes, so the shelf appears only once results
    // arrive.
    if (movies.value.isEmpty()) return
    // Each poster's click action is remembered per movie and callback, so the same instance is
    // kept across recompositions.
    IzContentRow(
        title = stringResource(R.string.shelf_recently_added),
        items = movies.value,
        modifier = modifier.padding(horizontal = IzSpacing.md, vertical = IzSpacing.xs),
    ) { movie ->
        PosterCard(movie.stream.name, movie.stream.streamIcon, ImageKind.Movie, remember(movie, onOpenMovie) { MovieClickAction(onOpenMovie, movie) })
    }
}

/** Phone header of a catalogue tab: its title, search and the category picker. */
@Composable
fun MobileCatalogHeader(title: String, onOpenSearch: () -> Unit, onOpenCategories: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = IzSpacing.md, end = IzSpacing.xs, top = IzSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted title fills the remaining width, which keeps both icon buttons at the right
        // edge.
        Text(title, color = IzColor.textPrimary, style = IzType.title, modifier = Modifier.weight(1f))
        IconButton(onOpenSearch) { Icon(Icons.Default.Search, stringResource(R.string.common_search), tint = IzColor.textPrimary) }
        IconButton(onOpenCategories) { Icon(Icons.Default.PlaylistPlay, stringResource(R.string.zap_categories), tint = IzColor.textPrimary) }
    }
}
