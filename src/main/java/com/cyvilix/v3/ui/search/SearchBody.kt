/*
 * Builds the dashboard's search tab from the content store's live, movie and series flows. Each
 * catalogue is re-sorted by name only when it changes. topMatches then runs over all three on the
 * Default dispatcher whenever the query or a sorted list changes, and the list renders from that
 * produced triple. The query and the filter are saved per playlist id. Under ALL each section is
 * cut to INLINE_ROWS at render time, while headers and more links receive the full lists;
 * ResultRow also draws the rows of SearchScreen.
 */
package com.cyvilix.v3.ui.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.cyvilix.v3.R
import com.cyvilix.v3.data.local.LiveStreamWithCategory
import com.cyvilix.v3.data.local.SeriesWithCategory
import com.cyvilix.v3.data.local.VodStreamWithCategory
import com.cyvilix.v3.ui.LocalPlaylistContentStore
import com.cyvilix.v3.ui.design.tokens.IzColor
import com.cyvilix.v3.ui.design.tokens.IzType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Rows of each kind shown under ALL before its "more" link. */
internal const val INLINE_ROWS = 4

/**
 * The dashboard's search tab over the loaded catalogue: channels, movies and series whose name
 * matches, each kind under its header. Under ALL each kind shows its first rows and a link to the
 * rest, which selects that kind's filter.
 */
@Composable
fun SearchBody(
    playlistId: String,
    onOpenMovie: (Int) -> Unit,
    onOpenSeries: (Int) -> Unit,
    onPlayLive: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val store = LocalPlaylistContentStore.current
    val live by store.liveStreams.collectAsState()
    val vod by store.vodStreams.collectAsState()
    val series by store.seriesItems.collectAsState()
    // Keyed on playlistId: another playlist starts with an empty query and the ALL filter, while a
    // configuration change keeps both.
    var query by rememberSaveable(playlistId) { mutableStateOf("") }
    var filter by rememberSaveable(playlistId) { mutableStateOf(SearchFilter.ALL) }
    // Sorted by name once per catalogue, so matches of equal rank come in name order.
    val liveByName = remember(live) { live.sortedWith(SearchLiveNameComparator()) }
    val vodByName = remember(vod) { vod.sortedWith(SearchVodNameComparator()) }
    val seriesByName = remember(series) { series.sortedWith(SearchSeriesNameComparator()) }
    // Matched off the main thread, as the search screen does, since the catalogue may be large.
    val results by produceState(Triple(emptyList<LiveStreamWithCategory>(), emptyList<VodStreamWithCategory>(), emptyList<SeriesWithCategory>()), liveByName, vodByName, seriesByName, query) {
        // produceState relaunches on any key change and cancels a run in progress. Before the
        // first run finishes the lists are empty, so a first query briefly shows the no-results
        // text. Later runs keep the previous results on screen until they are replaced.
        value = withContext(Dispatchers.Default) {
            Triple(
                topMatches(liveByName, query, Int.MAX_VALUE) { it.stream.name },
                topMatches(vodByName, query, Int.MAX_VALUE) { it.stream.name },
                topMatches(seriesByName, query, Int.MAX_VALUE) { it.series.name },
            )
        }
    }
    // Destructured in the order the triple was built: channels, movies, series.
    val (liveResults, movieResults, seriesResults) = results
    // The callbacks are remembered, so list items receive the same lambda instances across
    // recompositions.
    val onSelectFilter = remember { { selected: SearchFilter -> filter = selected } }
    val onPlayLiveRow = remember(onPlayLive) { { row: LiveStreamWithCategory -> onPlayLive(row.stream.streamId) } }
    // OpenMovieClick is built and invoked at once on each tap, with the tapped row.
    val onOpenMovieRow = remember(onOpenMovie) { { row: VodStreamWithCategory -> OpenMovieClick(onOpenMovie, row)() } }

    Column(modifier) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            placeholder = { Text(stringResource(R.string.library_search_placeholder)) },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            trailingIcon = {
                if (query.isNotEmpty()) {
                    // Shown only while there is text; clearing returns to the idle message.
                    IconButton(onClick = { query = "" }) { Icon(Icons.Default.Clear, stringResource(R.string.common_cancel)) }
                }
            },
            singleLine = true,
        )
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // One chip per SearchFilter entry, in declaration order. Tapping the selected chip
            // leaves it selected.
            SearchFilter.entries.forEach { option ->
                FilterChip(
                    selected = filter == option,
                    onClick = { filter = option },
                    label = { Text(stringResource(option.displayNameRes)) },
                )
            }
        }
        // A section shows only when the filter allows its kind and it has matches. For example,
        // filter MOVIES with only channel matches gives the no-results message.
        val showLive = (filter == SearchFilter.ALL || filter == SearchFilter.LIVE) && liveResults.isNotEmpty()
        val showMovies = (filter == SearchFilter.ALL || filter == SearchFilter.MOVIES) && movieResults.isNotEmpty()
        val showSeries = (filter == SearchFilter.ALL || filter == SearchFilter.SERIES) && seriesResults.isNotEmpty()
        val all = filter == SearchFilter.ALL
        when {
            // A blank query is checked first, so clearing the field shows the idle text even while
            // old results are still held.
            query.isBlank() -> SearchMessage(stringResource(R.string.empty_search_idle))
            // The message quotes the trimmed query.
            !showLive && !showMovies && !showSeries -> SearchMessage(stringResource(R.string.search_no_results_for, query.trim()))
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
                if (showLive) {
                    // Under ALL a section shows at most INLINE_ROWS rows; a single-kind filter
                    // shows every match.
                    val shown = if (all) liveResults.take(INLINE_ROWS) else liveResults
                    // The header gets the full list: 10 channel matches show a count of 10 above 4
                    // rows and a more link.
                    item(key = "live_header") { LiveSectionHeader(liveResults)(this) }
                    // Rows have no keys; the fixed keys of the headers and links are distinct
                    // across the three sections.
                    items(shown.size, contentType = ItemTypeLookup(SearchResultsLiveNullContentType, shown)) { index ->
                        SearchResultsLiveItem(shown, onPlayLiveRow, index)
                    }
                    // The link appears only under ALL and only past 4 matches: 4 matches give no
                    // link, 5 give one.
                    if (all && liveResults.size > INLINE_ROWS) item(key = "live_more") { LiveMoreLink(liveResults, onSelectFilter)(this) }
                }
                if (showMovies) {
                    val shown = if (all) movieResults.take(INLINE_ROWS) else movieResults
                    item(key = "vod_header") { MovieSectionHeader(movieResults)(this) }
                    items(shown.size, contentType = SearchResultsVodContentType(SearchResultsVodNullContentType, shown)) { index ->
                        SearchResultsVodItem(shown, onOpenMovieRow, index)
                    }
                    if (all && movieResults.size > INLINE_ROWS) item(key = "vod_more") { MovieMoreLink(movieResults, onSelectFilter)(this) }
                }
                if (showSeries) {
                    val shown = if (all) seriesResults.take(INLINE_ROWS) else seriesResults
                    item(key = "series_header") { SeriesSectionHeader(seriesResults)(this) }
                    // Series rows come from SeriesItemContent, invoked with the list scope and the
                    // index.
                    items(shown.size, contentType = SearchResultsSeriesContentType(SearchResultsSeriesNullContentType, shown)) { index ->
                        SeriesItemContent(shown, onOpenSeries)(this, index)
                    }
                    if (all && seriesResults.size > INLINE_ROWS) item(key = "series_more") { SeriesMoreLink(seriesResults, onSelectFilter)(this) }
                }
            }
        }
    }
}

/** A kind's header: its icon, its name and how many results it has in all. */
@Composable
internal fun SectionHeader(title: String, count: Int, icon: ImageVector) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = IzColor.primary, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        // Weight 1 on the title pushes the count to the right edge.
        Text(title, style = IzType.category, color = IzColor.textPrimary, modifier = Modifier.weight(1f))
        Text(count.toString(), style = IzType.caption, color = IzColor.textSecondary)
    }
}

/** One result: its image (or the kind's icon while it has none), its title and a second line. */
@Composable
internal fun ResultRow(title: String, subtitle: String?, image: String?, icon: ImageVector, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is drawn first and the image is stacked over it, cropped to fill the rounded 48
        // dp square. A null or blank URL leaves only the icon.
        Box(Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)), Alignment.Center) {
            Icon(icon, contentDescription = null, tint = IzColor.muted)
            if (!image.isNullOrBlank()) {
                AsyncImage(image, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, style = IzType.card, color = IzColor.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A blank or null subtitle is left out, so the row keeps a single line of text.
            if (!subtitle.isNullOrBlank()) {
                Text(subtitle, style = IzType.description, color = IzColor.textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** "+N resultados": the results of a kind past those shown inline. */
@Composable
internal fun MoreLink(count: Int, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.padding(horizontal = 8.dp)) {
        Text(stringResource(R.string.search_more_results, count), color = IzColor.primary)
    }
}
