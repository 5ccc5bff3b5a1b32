/*
 * Drives the full-screen search of one playlist. A LaunchedEffect looks the playlist up to learn
 * its kind and, for M3U, loads its channels from the database; Xtream catalogues come from the
 * content store's flows. produceState, keyed on the query and on every source, runs searchHits on
 * the Default dispatcher and wraps the hits in a SearchResultState. SearchItemsContent turns those
 * hits into the list's item renderer. topMatches and normalizeForSearch hold the matching rules
 * used here and in SearchBody.
 */
package com.cyvilix.v3.ui.search

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyvilix.v3.CyviLixApp
import com.cyvilix.v3.R
import com.cyvilix.v3.data.local.M3uChannelEntity
import com.cyvilix.v3.model.PlaylistKind
import com.cyvilix.v3.ui.LocalPlaylistContentStore
import com.cyvilix.v3.ui.design.tokens.IzColor
import com.cyvilix.v3.ui.localPlaylistRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.Normalizer

/**
 * Searches the playlist's whole catalogue by name: an Xtream playlist's channels, movies and
 * series, or an M3U playlist's channels. Each hit opens its own target.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchScreen(
    playlistId: String,
    onBack: () -> Unit,
    onPlayerLiveClick: (Int) -> Unit,
    onMovieClick: (Int) -> Unit,
    onSeriesClick: (Int) -> Unit,
    onPlayerM3uClick: (String) -> Unit,
) {
    // The cast throws ClassCastException unless the application is CyviLixApp; the database is
    // reached through it.
    val app = LocalContext.current.applicationContext as CyviLixApp
    val playlists = localPlaylistRepository.current
    val store = LocalPlaylistContentStore.current
    // Stays XTREAM until the effect below reads the playlist. An unknown id leaves it at XTREAM,
    // with no M3U channels.
    val kindState = remember { mutableStateOf(PlaylistKind.XTREAM) }
    val m3uChannels = remember { mutableStateOf(emptyList<M3uChannelEntity>()) }
    LaunchedEffect(playlistId) {
        val playlist = playlists.find(playlistId) ?: return@LaunchedEffect
        kindState.value = playlist.kind
        if (playlist.kind == PlaylistKind.M3U) {
            m3uChannels.value = app.database.m3uChannelDao().getByPlaylist(playlistId)
        }
    }
    // Kept as State objects, not delegated values, because searchHits is handed the states
    // themselves.
    val live = store.liveStreams.collectAsState()
    val vod = store.vodStreams.collectAsState()
    val series = store.seriesItems.collectAsState()
    // Unlike in SearchBody, this is not keyed on playlistId; it survives configuration changes.
    var query by rememberSaveable { mutableStateOf("") }
    // Each change of the query or of the sources restarts the search and drops the one running.
    val state by produceState(SearchResultState(), query, kindState.value, m3uChannels.value, live.value, vod.value, series.value) {
        // A blank query resets to the empty state without searching.
        if (query.isBlank()) {
            value = SearchResultState()
            return@produceState
        }
        // Previous results stay in place while searching is set, so the spinner below appears only
        // when there were none.
        value = value.copy(searching = true)
        value = SearchResultState(
            withContext(Dispatchers.Default) { searchHits(query, kindState, m3uChannels, live, vod, series) },
        )
    }
    // Rebuilt only when the results or a callback change.
    val content = remember(state.results, onPlayerLiveClick, onMovieClick, onSeriesClick, onPlayerM3uClick) {
        SearchItemsContent(state.results, onPlayerLiveClick, onMovieClick, onSeriesClick, onPlayerM3uClick)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                navigationIcon = { SearchBackButton(onBack)() },
                title = {
                    TextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text(stringResource(R.string.library_search_placeholder)) },
                        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                        singleLine = true,
                    )
                },
            )
        },
    ) { padding ->
        val results = state.results
        when {
            query.isBlank() -> SearchMessage(stringResource(R.string.empty_search_idle), Modifier.padding(padding))
            state.searching && results.isEmpty() -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                CircularProgressIndicator()
            }
            results.isEmpty() -> SearchMessage(stringResource(R.string.search_no_results_for, query), Modifier.padding(padding))
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(vertical = 8.dp),
            ) {
                // Keys come from each hit's key and must be unique among the results, as
                // LazyColumn requires. The content type follows the hit's type label, so rows of
                // the same kind reuse layouts.
                items(
                    count = results.size,
                    key = SearchResultsItemKey({ it.key }, results),
                    contentType = SearchResultsItemContentType({ it.typeLabelRes }, results),
                ) { index -> content(this, index) }
            }
        }
    }
}

/** One hit: its title, and its kind beside its category. */
@Composable
internal fun SearchRow(hit: SearchHit, onClick: () -> Unit) {
    ResultRow(
        title = hit.title,
        subtitle = listOfNotNull(hit.typeLabel, hit.subtitle?.takeIf { it.isNotBlank() }).joinToString(" · "),
        image = hit.image,
        icon = hit.icon,
        onClick = onClick,
    )
}

/**
 * Centred secondary text that fills the space; both search views use it for the idle and
 * no-results states.
 */
@Composable
internal fun SearchMessage(text: String, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize().padding(24.dp), Alignment.Center) {
        Text(text, color = IzColor.textSecondary)
    }
}

/**
 * The items whose name contains [query], letter case and accents aside: exact names first, then
 * names that start with it, then the rest, each group in the order given; at most [limit]. A
 * blank query matches nothing.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> topMatches(items: List<T>, query: String, limit: Int, name: (T) -> String): List<T> {
    val wanted = normalizeForSearch(query)
    if (wanted.isEmpty()) return emptyList()
    return items.asSequence()
        .map { item ->
            val normalized = normalizeForSearch(name(item))
            // With the query "cafe", "Café" is an exact match, "Cafeteria" a prefix match and "Le
            // Café" a plain match, and they sort in that order. An exact name also counts as a
            // prefix.
            RankedMatch(item, normalized, exact = normalized == wanted, prefix = normalized.startsWith(wanted))
        }
        .filter { it.normalizedName.contains(wanted) }
        .sortedWith(compareByDescending<RankedMatch<T>> { it.exact }.thenByDescending { it.prefix })
        .take(limit)
        .map(RankedMatchItem as (RankedMatch<T>) -> T)
        .toList()
}

/**
 * Matches nonspacing marks, the accents that NFD splits off their letters.
 */
private val combiningMarks = Regex("\\p{Mn}+")

/**
 * Trims, lowercases, decomposes, then drops the marks: " Éclair" becomes "eclair".
 */
private fun normalizeForSearch(text: String): String =
    combiningMarks.replace(Normalizer.normalize(text.trim().lowercase(), Normalizer.Form.NFD), "")
