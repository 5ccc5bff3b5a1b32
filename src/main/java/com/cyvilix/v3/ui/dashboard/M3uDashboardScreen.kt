package com.cyvilix.v3.ui.dashboard

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyvilix.v3.CyviLixApp
import com.cyvilix.v3.R
import com.cyvilix.v3.data.local.M3uChannelEntity

/**
 * An M3U playlist's channels grouped by group-title (channels without one under "other"), with
 * the playlist's favourites first. A tap passes the channel's id, url and name to
 * [onChannelClick].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun M3uDashboardScreen(
    playlistId: String,
    onBack: () -> Unit,
    onChannelClick: (String, String, String) -> Unit,
) {
    // Throws ClassCastException unless the application object is a CyviLixApp.
    val app = LocalContext.current.applicationContext as CyviLixApp
    val favorites = app.m3uFavoriteStore
    val favoriteIds = favorites.ids.collectAsState()
    val scope = rememberCoroutineScope()
    // Null while loading; a failed query gives a Result failure and the error text.
    val channels = produceState<Result<List<M3uChannelEntity>>?>(null, playlistId) {
        // The exception is kept in the Result instead of thrown, so a failed query shows the error
        // text.
        value = runCatching { app.database.m3uChannelDao().getByPlaylist(playlistId) }
    }
    // Only id, url and name reach onChannelClick. The list and string arguments are ignored.
    val onPlayChannel = remember(onChannelClick) {
        { channel: M3uChannelEntity, _: List<M3uChannelEntity>, _: String -> onChannelClick(channel.id, channel.url, channel.name) }
    }
    // Resolved here because stringResource is composable. The remember and LazyColumn builder
    // lambdas below cannot call it.
    val otherGroup = stringResource(R.string.m3u_other_group)
    val favoritesTitle = stringResource(R.string.screen_favorites)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.screen_m3u_channels)) },
                navigationIcon = { M3uDashboardBackButton(onBack) },
            )
        },
    ) { padding ->
        val result = channels.value
        val list = result?.getOrNull()
        // Order matters: null means loading, a failed Result means an error, and only then is an
        // empty list "no channels".
        when {
            result == null -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            list == null -> CenteredText(stringResource(R.string.m3u_load_error_generic), padding)
            list.isEmpty() -> CenteredText(stringResource(R.string.add_m3u_no_channels), padding)
            else -> {
                // Recomputed when the list or the favourite set changes. Favourites keep the
                // database order.
                val favoriteChannels = remember(list, favoriteIds.value) { list.filter { it.id in favoriteIds.value } }
                // The "other" group goes last; the rest keep the database's group order.
                val groups = remember(list, otherGroup) {
                    // Blank titles fall under "other". sortedBy on the Boolean is stable: A,
                    // other, B becomes A, B, other. A group literally titled like the "other"
                    // label merges into it.
                    list.groupBy { it.groupTitle?.takeIf(String::isNotBlank) ?: otherGroup }.entries.sortedBy { it.key == otherGroup }
                }
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(padding),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                ) {
                    // Favourites are also listed in their own groups. The "favorite:" key prefix
                    // keeps them from clashing with those rows' keys.
                    if (favoriteChannels.isNotEmpty()) {
                        item(key = "favorites") { GroupHeader(favoritesTitle, favoriteChannels) }
                        val favoriteContent = M3uChannelItemContent(favoriteChannels, onPlayChannel, scope, favorites, favoriteIds)
                        items(favoriteChannels.size, key = { "favorite:" + favoriteChannels[it].id }) { index ->
                            favoriteContent(this, index)
                        }
                    }
                    // Channel rows are keyed by bare id, so ids must be unique across the whole
                    // playlist. A repeated key makes the lazy list throw.
                    groups.forEach { (group, groupChannels) ->
                        item(key = "group:$group") { GroupHeader(group, groupChannels) }
                        val content = M3uChannelItemContentAlt(groupChannels, onPlayChannel, scope, favorites, favoriteIds)
                        items(groupChannels.size, key = { groupChannels[it].id }) { index -> content(this, index) }
                    }
                }
            }
        }
    }
}

/**
 * Fills the area left by the scaffold bars and centres a single muted message.
 */
@Composable
private fun CenteredText(text: String, padding: PaddingValues) {
    Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
