/*
 * Lists what was recently watched from one playlist, taken from the app database. The DAO query,
 * capped at HISTORY_LIMIT rows, is collected with null as the first value, so the screen moves
 * from a spinner to either an empty state or the list. WatchHistoryRow draws each entry and adds a
 * progress bar when the entry's duration is known. A tap calls WatchHistoryEntity.open, which
 * picks one of three navigation callbacks from the entry's type string.
 */
package com.cyvilix.v3.ui.history

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyvilix.v3.CyviLixApp
import com.cyvilix.v3.R
import com.cyvilix.v3.data.local.WatchHistoryEntity
import com.cyvilix.v3.ui.design.components.IzProgressBar
import com.cyvilix.v3.ui.favorites.EmptyState
import com.cyvilix.v3.ui.search.ResultRow

/** Rows the history shows, newest first. */
private const val HISTORY_LIMIT = 100

/**
 * What was played from the playlist, newest first, with how far each movie or episode got. A tap
 * opens the movie, plays the episode or plays the channel again.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WatchHistoryScreen(
    playlistId: String,
    onBack: () -> Unit,
    onMovieClick: (Int) -> Unit,
    onEpisodeClick: (String) -> Unit,
    onPlayerLiveClick: (Int) -> Unit,
) {
    // The cast throws ClassCastException if the application object is not a CyviLixApp.
    val app = LocalContext.current.applicationContext as CyviLixApp
    // Null until the database has answered, so an empty history is told apart from loading.
    val history by remember(playlistId) {
        // Remembered per playlistId, so recomposition reuses the same query flow and a new query
        // starts only when the playlist changes.
        app.database.watchHistoryDao().observeRecent(playlistId, HISTORY_LIMIT)
    }.collectAsState(null)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.screen_watch_history)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.common_back))
                    }
                },
            )
        },
    ) { padding ->
        val rows = history
        // Reading the delegated state into a local once lets the null check smart-cast rows for
        // the isEmpty and list branches.
        when {
            rows == null -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) { CircularProgressIndicator() }
            rows.isEmpty() -> EmptyState(Icons.Default.History, stringResource(R.string.empty_no_history), Modifier.padding(padding))
            else -> LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(vertical = 8.dp)) {
                // Pairing the type with streamId keeps entries with the same id but different
                // types apart, for example "vod_12" and "series_12". Two entries with the same
                // type and id would produce a duplicate key.
                items(rows, key = { "${it.type}_${it.streamId}" }) { entry ->
                    WatchHistoryRow(entry) { entry.open(onMovieClick, onEpisodeClick, onPlayerLiveClick) }
                }
            }
        }
    }
}

@Composable
private fun WatchHistoryRow(entry: WatchHistoryEntity, onClick: () -> Unit) {
    // Type strings are matched exactly: "vod" and "series" get their own icons, and any other
    // value gets the live TV icon.
    val icon = when (entry.type) {
        "vod" -> Icons.Default.Movie
        "series" -> Icons.Default.Tv
        else -> Icons.Default.LiveTv
    }
    Column(Modifier.fillMaxWidth()) {
        ResultRow(entry.title, entry.secondaryTitle, entry.imageUrl, icon, onClick)
        // The bar is drawn only when durationMs is positive, which also avoids dividing by zero.
        // Example: positionMs 30000 with durationMs 120000 gives a progress of 0.25.
        if (entry.durationMs > 0) {
            IzProgressBar(
                progress = entry.positionMs.toFloat() / entry.durationMs,
                modifier = Modifier.fillMaxWidth().padding(start = 76.dp, end = 16.dp, bottom = 4.dp),
            )
        }
    }
}

/**
 * Opens a history entry by its type. Ids are stored as strings: live and movie ids must parse as
 * Int, series entries resume the episode id as it is.
 */
internal fun WatchHistoryEntity.open(onMovie: (Int) -> Unit, onEpisode: (String) -> Unit, onLive: (Int) -> Unit) {
    // If an id does not parse as an Int, toIntOrNull returns null and no callback runs. For
    // example, "42" calls onMovie(42), while "abc" does nothing.
    when (type) {
        "vod" -> streamId.toIntOrNull()?.let(onMovie)
        "series" -> onEpisode(streamId)
        else -> streamId.toIntOrNull()?.let(onLive)
    }
}
