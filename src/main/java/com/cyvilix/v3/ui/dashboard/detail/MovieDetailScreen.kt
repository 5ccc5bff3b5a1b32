package com.cyvilix.v3.ui.dashboard.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.cyvilix.v3.R
import com.cyvilix.v3.data.local.VodStreamEntity
import com.cyvilix.v3.ui.LocalPlaylistContentStore
import com.cyvilix.v3.ui.design.components.IzButton
import com.cyvilix.v3.ui.design.tokens.IzColor
import com.cyvilix.v3.ui.design.tokens.IzGradient
import com.cyvilix.v3.ui.design.tokens.IzSpacing
import com.cyvilix.v3.ui.design.tokens.IzType
import com.cyvilix.v3.ui.localFavoriteRepository

/** One movie of the playlist: poster, rating and plot, a favorite star and Watch. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MovieDetailScreen(
    playlistId: String,
    streamId: Int,
    onBack: () -> Unit,
    onWatch: () -> Unit,
) {
    // The store and favorites come from composition locals, so this screen reads whichever
    // playlist content the enclosing tree provides.
    val store = LocalPlaylistContentStore.current
    val favorites = localFavoriteRepository.current
    val scope = rememberCoroutineScope()
    // Starts as null and reloads whenever playlistId or streamId changes; while null, the loading
    // text below is shown.
    val movie = produceState<VodStreamEntity?>(null, playlistId, streamId) {
        value = store.database.vodStreamDao().findById(streamId, playlistId)
    }.value
    // Keyed on the repository and ids, so the favorite flow is built once per movie rather than on
    // every recomposition. It reads false until the first emission.
    val isFavorite = remember(favorites, streamId, playlistId) {
        favorites.observeIsFavorite(streamId, playlistId, "vod")
    }.collectAsState(false)

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = { MovieDetailBackButton(onBack) },
                actions = { MovieDetailFavoriteAction(scope, favorites, streamId, playlistId, isFavorite) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
        },
    ) { padding ->
        if (movie == null) {
            // Placeholder shown while the lookup is pending. It uses the scaffold padding so it
            // stays clear of the top bar.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.detail_loading_movie), color = IzColor.textSecondary)
            }
            // Ends the content lambda early. From here on, movie is known to be non-null.
            return@Scaffold
        }
        // The whole row scrolls vertically, so a long plot can be read. Scaffold insets are
        // applied first, then the md inner spacing.
        Row(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(IzSpacing.md),
            horizontalArrangement = Arrangement.spacedBy(IzSpacing.md),
        ) {
            // A blank icon URL is treated like no URL, leaving only the placeholder gradient
            // behind the 140dp-wide 2:3 poster.
            AsyncImage(
                model = movie.streamIcon?.ifBlank { null },
                contentDescription = null,
                modifier = Modifier.width(140.dp).aspectRatio(2f / 3f).background(IzGradient.surfacePlaceholder),
                contentScale = ContentScale.Crop,
            )
            Column(verticalArrangement = Arrangement.spacedBy(IzSpacing.xs)) {
                Text(movie.name, style = IzType.subtitle, color = IzColor.textPrimary)
                // Rating and plot are left out when null or blank, so no lone star or empty line
                // appears.
                movie.rating?.ifBlank { null }?.let { Text("★ $it", style = IzType.body, color = IzColor.warning) }
                movie.plot?.ifBlank { null }?.let { Text(it, style = IzType.description, color = IzColor.textSecondary) }
                IzButton(text = stringResource(R.string.detail_watch), onClick = onWatch, icon = Icons.Filled.PlayArrow)
            }
        }
    }
}
