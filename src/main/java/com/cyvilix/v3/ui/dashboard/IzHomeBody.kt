/*
 * Builds the home screen for one playlist from local database data and the catalog maps passed in
 * by the caller. Recently added movies are loaded once per playlist into remembered state, and
 * watch history is observed as a stream and collected into state. Both feed the layout, which is
 * chosen by screen width. Narrow screens get a mobile column with adult-name filtering and a
 * single movie hero. Wider screens get a hero picked by a priority chain, a continue-watching
 * shelf and several capped content rows.
 */
package com.cyvilix.v3.ui.dashboard

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter
import com.cyvilix.v3.CyviLixApp
import com.cyvilix.v3.R
import com.cyvilix.v3.data.AdultContentFilter
import com.cyvilix.v3.data.local.LiveStreamWithCategory
import com.cyvilix.v3.data.local.SeriesWithCategory
import com.cyvilix.v3.data.local.VodStreamWithCategory
import com.cyvilix.v3.data.local.WatchHistoryEntity
import com.cyvilix.v3.ui.design.components.IzChannelCard
import com.cyvilix.v3.ui.design.components.IzContentRow
import com.cyvilix.v3.ui.design.components.IzHero
import com.cyvilix.v3.ui.design.components.IzPosterCard
import com.cyvilix.v3.ui.design.tokens.IzColor
import com.cyvilix.v3.ui.design.tokens.IzSpacing

/**
 * Entry point for the home body. It gathers movie, series, live and history data, then hands it to
 * either MobileHomeContent or the wide layout below. Content is never played directly here: taps
 * are turned into calls to the id-based callbacks.
 */
@Composable
fun IzHomeBody(
    playlistId: String,
    onOpenMovie: (Int) -> Unit,
    onOpenSeries: (Int) -> Unit,
    onResumeEpisode: (episodeId: String) -> Unit,
    onPlayLive: (Int) -> Unit,
    onExploreCatalog: () -> Unit,
    seriesByCategory: Map<String, List<SeriesWithCategory>>,
    liveByCategory: Map<String, List<LiveStreamWithCategory>>,
    vodByCategory: Map<String, List<VodStreamWithCategory>> = emptyMap(),
    focusStreamId: Int? = null,
    onHeroAction: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Casting the application context gives access to the app's database. If the application class
    // is anything other than CyviLixApp, the cast throws a ClassCastException on first
    // composition.
    val ctx = LocalContext.current.applicationContext as CyviLixApp

    // Filmes adicionados recentemente, carregados do banco local.
    val recentMovies = remember(playlistId) { mutableStateOf<List<VodStreamWithCategory>>(emptyList()) }
    // The effect is keyed on playlistId, just like the remember above it. Switching playlists
    // therefore resets the list to empty and runs the query again. runCatching turns any failure
    // in the query into an empty list, so the movie rows and the movie hero simply disappear
    // instead of crashing the screen.
    LaunchedEffect(playlistId) {
        recentMovies.value = runCatching {
            ctx.database.vodStreamDao().recentlyAdded(playlistId, limit = 20)
        }.getOrDefault(emptyList())
    }

    // Histórico recente observado a partir do banco local.
    val watchHistory by ctx.database.watchHistoryDao()
        .observeRecent(playlistId, limit = 20)
        .collectAsState(initial = emptyList())

    // All series categories are merged into one list, following the map's iteration order. The
    // result is recomputed only when a different map instance is passed in.
    val recentSeries = remember(seriesByCategory) { seriesByCategory.values.flatten() }

    // Reading .value during composition subscribes this composable to the state. When the effect
    // above writes the query result, the screen recomposes with the new movies.
    val movies = recentMovies.value
    // Only history entries whose type is exactly "live" count as channel history. The filter
    // reruns only when the collected history list changes.
    val tvHistory = remember(watchHistory) { watchHistory.filter { it.type == "live" } }

    // The 600dp width threshold decides the layout. For example, a 411dp-wide phone gets the
    // mobile column, while a 960dp-wide screen falls through to the wide layout.
    val isMobile = LocalConfiguration.current.screenWidthDp < 600
    if (isMobile) {
        val allVod = remember(vodByCategory) { vodByCategory.values.flatten() }
        // When focusStreamId matches a stream in vodByCategory, that stream becomes the hero. An
        // id that matches nothing falls back to the first stream in the map. If vodByCategory is
        // empty the result is null and the mobile hero is omitted.
        val mostWatched = remember(allVod, focusStreamId) {
            focusStreamId?.let { id -> allVod.firstOrNull { it.stream.streamId == id } }
                ?: allVod.firstOrNull()
        }
        // Only this branch runs movies, series and live channels through AdultContentFilter. Each
        // item is dropped if either its category name or its own name matches. The filters are not
        // remembered, so they run again on every recomposition.
        MobileHomeContent(
            playlistId = playlistId,
            movies = movies.filterNot { AdultContentFilter.isAdultCategoryName(it.categoryName) || AdultContentFilter.isAdultCategoryName(it.stream.name) },
            series = recentSeries.filterNot { AdultContentFilter.isAdultCategoryName(it.categoryName) || AdultContentFilter.isAdultCategoryName(it.series.name) },
            liveChannels = liveByCategory.values.flatten().filterNot { AdultContentFilter.isAdultCategoryName(it.categoryName) || AdultContentFilter.isAdultCategoryName(it.stream.name) },
            history = tvHistory,
            mostWatched = mostWatched,
            onOpenMovie = onOpenMovie,
            onOpenSeries = onOpenSeries,
            onResumeEpisode = onResumeEpisode,
            onPlayLive = onPlayLive,
            onExploreCatalog = onExploreCatalog,
            onHeroAction = onHeroAction,
            modifier = modifier,
        )
        // Returning early keeps the wide layout from also being composed beneath the mobile one.
        return
    }

    // The wide layout is one vertically scrolling column. Every row after the hero and the
    // continue-watching shelf is added only when it has data.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = IzSpacing.lg, vertical = IzSpacing.md),
    ) {
        // The hero receives the full watch history, not only live entries, so a movie or series
        // entry can drive the resume hero.
        HomeHero(
            movies = movies,
            series = recentSeries,
            watchHistory = watchHistory,
            onOpenMovie = onOpenMovie,
            onOpenSeries = onOpenSeries,
            onResumeEpisode = onResumeEpisode,
            onPlayLive = onPlayLive,
            onExploreCatalog = onExploreCatalog,
        )
        Spacer(modifier = Modifier.height(IzSpacing.xl))

        // Only the playlist id and callbacks are passed here. A resumed movie is routed through
        // the same onOpenMovie used for opening a movie's details.
        ContinueWatchingShelf(
            playlistId = playlistId,
            onResumeMovie = onOpenMovie,
            onResumeEpisode = onResumeEpisode,
            onPlayLive = onPlayLive,
        )

        // This row is not capped in its own code. Its length is bounded by the limit of 20 in the
        // history query above.
        if (tvHistory.isNotEmpty()) {
            Spacer(modifier = Modifier.height(IzSpacing.xl))
            IzContentRow(
                title = stringResource(R.string.row_recent_channels),
                items = tvHistory,
                actionLabel = stringResource(R.string.kicker_live),
            ) { h ->
                IzChannelCard(
                    name = h.title,
                    onClick = remember(h, onPlayLive) {
                        {
                            // History stores stream ids as strings. An id that does not parse as
                            // an Int makes the tap do nothing, instead of calling onPlayLive with
                            // a bad value.
                            val sid = h.streamId.toIntOrNull()
                            if (sid != null) onPlayLive(sid)
                        }
                    },
                    painter = h.imageUrl?.ifBlank { null }?.let { rememberAsyncImagePainter(it) },
                    isLive = true,
                )
            }
        }

        // This row shows the recently added query result, which holds at most 20 movies. It does
        // not use vodByCategory.
        if (movies.isNotEmpty()) {
            Spacer(modifier = Modifier.height(IzSpacing.xl))
            IzContentRow(
                title = stringResource(R.string.row_recent_movies),
                items = movies,
                actionLabel = stringResource(R.string.kicker_foryou),
            ) { v ->
                IzPosterCard(
                    title = v.stream.name,
                    onClick = remember(v, onOpenMovie) { { onOpenMovie(v.stream.streamId) } },
                    painter = v.stream.streamIcon?.ifBlank { null }?.let { rememberAsyncImagePainter(it) },
                )
            }
        }

        // Series are capped at 20 here because the merged list from seriesByCategory has no limit
        // of its own.
        if (recentSeries.isNotEmpty()) {
            Spacer(modifier = Modifier.height(IzSpacing.xl))
            IzContentRow(
                title = stringResource(R.string.row_recent_series),
                items = recentSeries.take(20),
            ) { s ->
                IzPosterCard(
                    title = s.series.name,
                    onClick = remember(s, onOpenSeries) { { onOpenSeries(s.series.seriesId) } },
                    painter = s.series.cover?.ifBlank { null }?.let { rememberAsyncImagePainter(it) },
                )
            }
        }

        // Only the first two map entries are considered, and the empty check runs after that cut.
        // For entries A (empty), B and C, only B is shown, since A takes one of the two slots. The
        // row title comes from the first channel's categoryName, not from the map key.
        liveByCategory.entries.take(2).forEach { (_, channels) ->
            if (channels.isNotEmpty()) {
                Spacer(modifier = Modifier.height(IzSpacing.xl))
                IzContentRow(
                    title = channels.first().categoryName,
                    items = channels.take(20),
                ) { ch ->
                    IzChannelCard(
                        name = ch.stream.name,
                        onClick = remember(ch, onPlayLive) {
                            { onPlayLive(ch.stream.streamId) }
                        },
                        painter = ch.stream.streamIcon?.ifBlank { null }?.let { rememberAsyncImagePainter(it) },
                    )
                }
            }
        }
        // This larger spacer at the end leaves room below the last row when the column is scrolled
        // to its bottom.
        Spacer(modifier = Modifier.height(IzSpacing.section))
    }
}

/**
 * Lays out the narrow screen in a fixed order: movie hero, live channels (up to 12), channel
 * history (up to 10), continue watching, new movies (20) and series (20). Row titles here are
 * literal strings rather than string resources.
 */
@Composable
private fun MobileHomeContent(
    playlistId: String,
    movies: List<VodStreamWithCategory>,
    series: List<SeriesWithCategory>,
    liveChannels: List<LiveStreamWithCategory>,
    history: List<com.cyvilix.v3.data.local.WatchHistoryEntity>,
    mostWatched: VodStreamWithCategory?,
    onOpenMovie: (Int) -> Unit,
    onOpenSeries: (Int) -> Unit,
    onResumeEpisode: (String) -> Unit,
    onPlayLive: (Int) -> Unit,
    onExploreCatalog: () -> Unit,
    onHeroAction: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(top = 18.dp, bottom = 24.dp),
    ) {
        // The hero and its spacer are skipped together, so the first row starts at the top padding
        // when there is no movie to feature.
        if (mostWatched != null) {
            MobileMostWatchedHero(mostWatched, onOpenMovie)
            Spacer(Modifier.height(26.dp))
        }
        if (liveChannels.isNotEmpty()) {
            IzContentRow(
                title = "Canais de TV",
                items = liveChannels.take(12),
                actionLabel = "VER TODOS  ›",
            ) { channel ->
                IzChannelCard(
                    name = channel.stream.name,
                    onClick = remember(channel, onPlayLive) { { onPlayLive(channel.stream.streamId) } },
                    painter = channel.stream.streamIcon?.ifBlank { null }?.let { rememberAsyncImagePainter(it) },
                    isLive = true,
                )
            }
        }
        if (history.isNotEmpty()) {
            Spacer(Modifier.height(28.dp))
            IzContentRow(title = "Histórico de canais", items = history.take(10), actionLabel = "VER TODOS  ›") { item ->
                IzChannelCard(
                    name = item.title,
                    onClick = remember(item, onPlayLive) {
                        {
                            // As in the wide layout, a channel whose id does not parse to an Int
                            // ignores taps.
                            val sid = item.streamId.toIntOrNull()
                            if (sid != null) onPlayLive(sid)
                        }
                    },
                    painter = item.imageUrl?.ifBlank { null }?.let { rememberAsyncImagePainter(it) },
                )
            }
        }
        // This spacer is always emitted, even when both sections above are absent, so the shelf is
        // always offset from whatever precedes it.
        Spacer(Modifier.height(28.dp))
        // The arguments are positional and must keep ContinueWatchingShelf's order: playlistId,
        // then the movie, episode and live callbacks.
        ContinueWatchingShelf(playlistId, onOpenMovie, onResumeEpisode, onPlayLive)
        if (movies.isNotEmpty()) {
            Spacer(Modifier.height(28.dp))
            IzContentRow(title = "Novos lançamentos", items = movies.take(20), actionLabel = "VER TODOS  ›") { item ->
                IzPosterCard(item.stream.name, remember(item, onOpenMovie) { { onOpenMovie(item.stream.streamId) } }, painter = item.stream.streamIcon?.ifBlank { null }?.let { rememberAsyncImagePainter(it) })
            }
        }
        if (series.isNotEmpty()) {
            Spacer(Modifier.height(28.dp))
            IzContentRow(title = "Séries em destaque", items = series.take(20), actionLabel = "VER TODOS  ›") { item ->
                IzPosterCard(item.series.name, remember(item, onOpenSeries) { { onOpenSeries(item.series.seriesId) } }, painter = item.series.cover?.ifBlank { null }?.let { rememberAsyncImagePainter(it) })
            }
        }
    }
}

/**
 * Draws the mobile hero card for one movie. The whole card and both buttons all call onOpenMovie
 * with the same stream id, so "Assistir agora" and "Detalhes" lead to the same place.
 */
@Composable
private fun MobileMostWatchedHero(
    item: VodStreamWithCategory,
    onOpenMovie: (Int) -> Unit,
) {
    // The backdrop image is preferred, with the stream icon as a fallback. Blank strings are
    // treated as missing, so an empty backdropPath falls through to the icon. If both are missing,
    // only the dark background and gradients are drawn.
    val backdrop = item.stream.backdropPath?.ifBlank { null } ?: item.stream.streamIcon?.ifBlank { null }
    Box(
        modifier = Modifier
            .padding(horizontal = 14.dp)
            .fillMaxWidth()
            .height(224.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xFF111111))
            .clickable { onOpenMovie(item.stream.streamId) },
        contentAlignment = Alignment.TopStart,
    ) {
        if (backdrop != null) {
            // The same image is drawn twice. The first copy is cropped to fill the card at 0.42
            // alpha as a dim background. The second is fitted whole and aligned to the right on
            // top of it. It has no content description, so accessibility announces the title only
            // once.
            Image(painter = rememberAsyncImagePainter(backdrop), contentDescription = item.stream.name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop, alpha = 0.42f)
            Image(painter = rememberAsyncImagePainter(backdrop), contentDescription = null, modifier = Modifier.fillMaxSize(), alignment = Alignment.CenterEnd, contentScale = ContentScale.Fit)
        }
        // A left-to-right scrim (black 0.94, then 0.45, then transparent) is stacked with a bottom
        // fade to 0.78 black. Together they keep the white text readable over any poster.
        Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(
            Color.Black.copy(alpha = 0.94f),
            Color.Black.copy(alpha = 0.45f),
            Color.Transparent,
        ))).background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.78f)))))
        // The text block takes 78% of the card width and sits at the bottom-left corner, leaving
        // the fitted image on the right visible.
        Column(Modifier.align(Alignment.BottomStart).fillMaxWidth(0.78f).padding(18.dp)) {
            Text("MAIS ASSISTIDO", color = IzColor.primary, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.8.sp)
            Spacer(Modifier.height(5.dp))
            Text(item.stream.name, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 28.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(6.dp))
            // A blank or missing plot falls back to a fixed promotional line, so the card always
            // shows two text lines under the title.
            Text(item.stream.plot?.ifBlank { null } ?: "O filme mais assistido no IZ Play.", color = Color(0xFFD0D0D0), fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                // Both buttons use weight 1f, so they split the row width equally whatever their
                // label lengths.
                Row(Modifier.weight(1f).height(48.dp).clip(RoundedCornerShape(7.dp)).background(IzColor.primary).clickable { onOpenMovie(item.stream.streamId) }.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.PlayArrow, null, Modifier.size(19.dp), Color.White); Spacer(Modifier.width(5.dp)); Text("Assistir agora", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
                Row(Modifier.weight(1f).height(48.dp).clip(RoundedCornerShape(7.dp)).background(Color(0xFF242424).copy(alpha = 0.92f)).clickable { onOpenMovie(item.stream.streamId) }.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Add, null, Modifier.size(18.dp), Color.White); Spacer(Modifier.width(4.dp)); Text("Detalhes", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

/**
 * Picks one hero for the wide layout using an ordered when chain. First a movie with an icon, then
 * a series with a cover, then the latest history entry, then any movie, then any series, and
 * finally a brand panel. A movie without artwork therefore loses to a series that has a cover.
 */
@Composable
private fun HomeHero(
    movies: List<com.cyvilix.v3.data.local.VodStreamWithCategory>,
    series: List<com.cyvilix.v3.data.local.SeriesWithCategory>,
    watchHistory: List<com.cyvilix.v3.data.local.WatchHistoryEntity>,
    onOpenMovie: (Int) -> Unit,
    onOpenSeries: (Int) -> Unit,
    onResumeEpisode: (String) -> Unit,
    onPlayLive: (Int) -> Unit,
    onExploreCatalog: () -> Unit,
) {
    val watchLabel = stringResource(R.string.hero_watch)
    val detailsLabel = stringResource(R.string.hero_details)
    val explore = stringResource(R.string.hero_explore)

    // Featured candidates require non-blank artwork, because their branches always build a
    // backdrop painter from it.
    val featuredMovie = movies.firstOrNull { !it.stream.streamIcon.isNullOrBlank() }
    val featuredSeries = series.firstOrNull { !it.series.cover.isNullOrBlank() }
    // The most recent history entry of any type. It outranks movies and series that have no
    // artwork.
    val resume = watchHistory.firstOrNull()

    // These fallbacks take the first item even without artwork, and their heroes are built without
    // a backdrop.
    val firstMovie = movies.firstOrNull()
    val firstSeries = series.firstOrNull()
    val lastLive = watchHistory.firstOrNull { it.type == "live" }

    when {
        // Play and More both open the movie's details. The trailing lambda is passed empty.
        featuredMovie != null -> {
            IzHero(
                title = featuredMovie.stream.name,
                onPlay = remember(featuredMovie, onOpenMovie) {
                    { onOpenMovie(featuredMovie.stream.streamId) }
                },
                onMore = remember(featuredMovie, onOpenMovie) {
                    { onOpenMovie(featuredMovie.stream.streamId) }
                },
                playLabel = watchLabel,
                moreLabel = detailsLabel,
                kicker = stringResource(R.string.home_kicker_new),
                backdrop = rememberAsyncImagePainter(featuredMovie.stream.streamIcon),
                description = featuredMovie.categoryName,
            ) {}
        }

        // The series plot is used as the description when present. Otherwise the category name is
        // shown.
        featuredSeries != null -> {
            IzHero(
                title = featuredSeries.series.name,
                onPlay = remember(featuredSeries, onOpenSeries) {
                    { onOpenSeries(featuredSeries.series.seriesId) }
                },
                onMore = remember(featuredSeries, onOpenSeries) {
                    { onOpenSeries(featuredSeries.series.seriesId) }
                },
                playLabel = watchLabel,
                moreLabel = detailsLabel,
                kicker = stringResource(R.string.home_kicker_new),
                backdrop = rememberAsyncImagePainter(featuredSeries.series.cover),
                description = featuredSeries.series.plot ?: featuredSeries.categoryName,
            ) {}
        }

        resume != null -> {
            IzHero(
                title = resume.title,
                onPlay = remember(resume, onPlayLive, onOpenMovie, onResumeEpisode) {
                    {
                        // The stored type selects the route. "live" and any other non-series type
                        // need a numeric id, and silently do nothing if the id fails to parse.
                        // "series" passes the raw string id to onResumeEpisode.
                        when (resume.type) {
                            "live" -> resume.streamId.toIntOrNull()?.let(onPlayLive)
                            "series" -> onResumeEpisode(resume.streamId)
                            else -> resume.streamId.toIntOrNull()?.let(onOpenMovie)
                        }
                    }
                },
                onMore = onExploreCatalog,
                playLabel = watchLabel,
                moreLabel = explore,
                kicker = stringResource(R.string.home_kicker_continue),
                backdrop = resume.imageUrl?.ifBlank { null }?.let { rememberAsyncImagePainter(it) },
                description = resume.secondaryTitle,
            )
        }

        // Reached only when no movie has an icon, no series has a cover and the history is empty.
        firstMovie != null -> {
            IzHero(
                title = firstMovie.stream.name,
                onPlay = remember(firstMovie, onOpenMovie) { { onOpenMovie(firstMovie.stream.streamId) } },
                onMore = remember(firstMovie, onOpenMovie) { { onOpenMovie(firstMovie.stream.streamId) } },
                playLabel = watchLabel,
                moreLabel = detailsLabel,
                kicker = stringResource(R.string.home_kicker_new),
                description = firstMovie.categoryName,
            )
        }

        firstSeries != null -> {
            IzHero(
                title = firstSeries.series.name,
                onPlay = remember(firstSeries, onOpenSeries) { { onOpenSeries(firstSeries.series.seriesId) } },
                onMore = remember(firstSeries, onOpenSeries) { { onOpenSeries(firstSeries.series.seriesId) } },
                playLabel = watchLabel,
                moreLabel = detailsLabel,
                kicker = stringResource(R.string.home_kicker_new),
                description = firstSeries.categoryName,
            )
        }

        lastLive != null -> {
            IzHero(
                title = lastLive.title,
                onPlay = remember(lastLive, onPlayLive) {
                    {
                        val sid = lastLive.streamId.toIntOrNull()
                        if (sid != null) onPlayLive(sid)
                    }
                },
                onMore = onExploreCatalog,
                playLabel = watchLabel,
                moreLabel = explore,
                kicker = stringResource(R.string.kicker_live),
                backdrop = lastLive.imageUrl?.ifBlank { null }?.let { rememberAsyncImagePainter(it) },
                description = lastLive.secondaryTitle,
            )
        }

        // Sem conteúdo de catálogo: um único painel institucional simples.
        else -> {
            // With nothing to show, the panel has no play action (onPlay is null). Its only action
            // is exploring the catalog.
            val brandTitle = stringResource(R.string.hero_brand_title)
            val brandBody = stringResource(R.string.hero_brand_desc)
            IzHero(
                title = brandTitle,
                onPlay = null,
                onMore = onExploreCatalog,
                playLabel = watchLabel,
                moreLabel = explore,
                kicker = stringResource(R.string.home_kicker_brand),
                description = brandBody,
            )
        }
    }
}
