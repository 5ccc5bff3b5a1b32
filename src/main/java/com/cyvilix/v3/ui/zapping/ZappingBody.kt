/*
 * Renders the zapping screen for one playlist: a left rail to search and pick channels or
 * categories, a right panel with actions for the chosen channel, and a live mpv preview laid on
 * top. ZappingBody holds all screen state: the loaded playlist, the search query, the selected
 * channel, the favorite flag and a flag for restoring focus. Effects keyed on the selection and
 * playlist ids drive the preview player through loadZappingChannel and release the swarm stream of
 * the channel left behind. ChannelRow and ZapAction are stateless rows and buttons that report
 * clicks back to ZappingBody. Fullscreen is either handled in place through onFullscreenToggle or
 * handed to the caller through onOpenFullscreen.
 */
package com.cyvilix.v3.ui.zapping

import android.app.Application
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.cyvilix.v3.R
import com.cyvilix.v3.data.PlaybackUrlBuilder
import com.cyvilix.v3.data.local.LiveStreamWithCategory
import com.cyvilix.v3.data.telemetry.PlaybackTelemetryState
import com.cyvilix.v3.model.Playlist
import com.cyvilix.v3.player.MPVPlayer
import com.cyvilix.v3.player.MPVSurfaceView
import com.cyvilix.v3.player.MediaRouteManager
import com.cyvilix.v3.player.SwarmCloudManager
import com.cyvilix.v3.ui.localFavoriteRepository
import com.cyvilix.v3.ui.localPlaylistRepository
import com.cyvilix.v3.ui.design.focus.izFocusVisuals
import com.cyvilix.v3.ui.design.focus.rememberIzInteractionSource
import com.cyvilix.v3.ui.design.tokens.IzColor
import com.cyvilix.v3.ui.design.tokens.IzFocusScale
import com.cyvilix.v3.ui.design.tokens.IzRadius
import com.cyvilix.v3.ui.design.tokens.IzSpacing
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * ZappingBody — the body content of the zapping screen.
 *
 * Left rail with category header, search field and channel list (or the
 * category drawer), right panel with channel name, action buttons and EPG
 * block, and a mini preview player that can expand to fullscreen.
 *
 * Parameters:
 *   - playlistId: target playlist (its credentials build playback URLs)
 *   - categoryLabel: shown in the category header
 *   - channels: the channel list; this body also filters it by the local
 *     search field
 *   - onOpenFullscreen(streamId): invoked for the selected channel when no
 *     [onFullscreenToggle] is given.
 *   - isFullscreen: whether the preview player fills the whole body.
 *   - onFullscreenToggle: optional callback when fullscreen state changes.
 *   - onPickCategory: optional callback for category picker.
 */
@Composable
fun ZappingBody(
    playlistId: String,
    categoryLabel: String,
    channels: List<LiveStreamWithCategory>,
    onOpenFullscreen: (streamId: Int) -> Unit,
    modifier: Modifier = Modifier,
    isFullscreen: Boolean = false,
    onFullscreenToggle: ((Boolean) -> Unit)? = null,
    onPickCategory: (() -> Unit)? = null,
    /** Categories for the ☰ drawer. Pair<id, name>. */
    categories: List<Pair<String, String>> = emptyList(),
    /** Channel count per category. */
    categoryCounts: Map<String, Int> = emptyMap(),
    /** Currently selected category ID. */
    selectedCategoryId: String? = null,
    /** Called when user selects a category from drawer. */
    onSelectCategory: ((String?) -> Unit)? = null,
) {
    // The application context from here is used only to build the preview player; the two
    // repositories come from composition locals and are used by the effects and the favorite
    // button below.
    val context = LocalContext.current
    val playlistRepository = localPlaylistRepository.current
    val favoriteRepository = localFavoriteRepository.current
    val coroutineScope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // There is one requester for the whole list, and only the currently selected ChannelRow
    // attaches it, so requesting focus on it moves focus to the selected row.
    val selectedChannelFocusRequester = remember { FocusRequester() }
    // Set only when fullscreen is entered through onFullscreenToggle. The focus-restore effect
    // reads it and clears it once focus is back on the channel list.
    val restoreChannelFocusAfterFullscreenState = remember { mutableStateOf(false) }

    // Keyed on playlistId, so switching playlists drops the old Playlist. It stays null until the
    // repository lookup finishes, and preview loading and reconnect both return early while it is
    // null.
    val playlistState = remember(playlistId) { mutableStateOf<Playlist?>(null) }
    LaunchedEffect(playlistId) { playlistState.value = playlistRepository.find(playlistId) }

    // The query lives only in this composable and is never sent back to the caller, so the
    // incoming channel list is always the unfiltered source.
    val queryState = remember { mutableStateOf("") }
    val showCategoriesState = remember { mutableStateOf(false) }
    val query = queryState.value
    // Local search filter over the incoming channels.
    val filtered = remember(channels, query) {
        // Whitespace-only queries count as blank and return the original list object. Otherwise
        // matching is a case-insensitive substring test, so "news" matches "World News HD".
        if (query.isBlank()) channels
        else channels.filter { it.stream.name.contains(query, ignoreCase = true) }
    }

    // Keyed on playlistId, so a playlist switch resets the selection to null, and the effect below
    // then picks the first channel of the new list.
    val selectedChannelState = remember(playlistId) { mutableStateOf<LiveStreamWithCategory?>(null) }
    // Keep the selection inside the filtered list, falling back to its first channel.
    LaunchedEffect(filtered) {
        // Compares by id rather than by object, so a refreshed channel list that still holds the
        // same id keeps the current selection. If the filter matches nothing, the selection
        // becomes null and the right panel shows "—".
        val current = selectedChannelState.value
        if (current == null || filtered.none { it.id == current.id }) {
            selectedChannelState.value = filtered.firstOrNull()
        }
    }

    // Mini preview player, created once; if mpv fails to initialize the
    // preview is simply left out instead of crashing the host.
    val previewPlayer: MPVPlayer? = remember {
        // remember has no keys, so one player instance lives for as long as this composable stays
        // in the composition. A null player hides every preview-related UI and makes reload calls
        // no-ops.
        runCatching { MPVPlayer(context.applicationContext as Application) }.getOrNull()
    }
    // The player is torn down only when ZappingBody leaves the composition, not on recomposition
    // or channel changes. The runCatching keeps a teardown exception from escaping onDispose.
    DisposableEffect(Unit) {
        onDispose {
            runCatching {
                previewPlayer?.invalidate()
                previewPlayer?.dispose()
            }
        }
    }

    // Keyed on ids, so the effect reruns when either the selection or the playlist changes, and
    // does nothing until both are non-null. On first entry it usually runs twice: once while the
    // playlist is still null (no-op) and again when the lookup lands.
    LaunchedEffect(selectedChannelState.value?.id, playlistState.value?.id) {
        val p = playlistState.value ?: return@LaunchedEffect
        val ch = selectedChannelState.value ?: return@LaunchedEffect
        previewPlayer?.loadZappingChannel(
            playlist = p,
            channel = ch
        )
    }

    // The stream id is captured when the effect starts, so onDispose releases the previous
    // channel. Moving from stream 101 to 202 runs onDispose with "101" before the new effect
    // captures "202". Leaving the screen releases the last one.
    DisposableEffect(selectedChannelState.value?.stream?.streamId) {
        val previewStreamId = selectedChannelState.value?.stream?.streamId?.toString()
        onDispose {
            if (previewStreamId != null) SwarmCloudManager.releaseStream(previewStreamId)
        }
    }

    // With onFullscreenToggle, fullscreen stays inside this body and the restore flag is raised so
    // focus can return to the list later. Without it, the stream id goes to onOpenFullscreen and
    // no restore is scheduled. Nothing happens when no channel is selected.
    val openFullscreenForFocused = {
        val ch = selectedChannelState.value
        if (ch != null) {
            if (onFullscreenToggle != null) {
                restoreChannelFocusAfterFullscreenState.value = true
                onFullscreenToggle(true)
            } else {
                onOpenFullscreen(ch.stream.streamId)
            }
        }
    }

    // Back is taken over only while the in-place fullscreen is showing. In windowed mode, or when
    // the caller handles fullscreen, back falls through to outer handlers.
    BackHandler(enabled = isFullscreen && onFullscreenToggle != null) {
        onFullscreenToggle?.invoke(false)
    }

    // When fullscreen state toggles back to false, restore focus to channel list
    LaunchedEffect(
        isFullscreen,
        restoreChannelFocusAfterFullscreenState.value,
        selectedChannelState.value?.id,
        filtered,
    ) {
        // Runs only after fullscreen has closed and the flag is set. Leaving fullscreen recomposes
        // the rail, and the selected row must be on screen before its requester can take focus.
        if (isFullscreen || !restoreChannelFocusAfterFullscreenState.value) return@LaunchedEffect
        val index = filtered.indexOfFirst { it.id == selectedChannelState.value?.id }
        // The selection may no longer be in the filtered list, for example when the query changed.
        // In that case the flag is cleared so the effect does not keep waiting for a row that will
        // not appear.
        if (index < 0) {
            restoreChannelFocusAfterFullscreenState.value = false
            return@LaunchedEffect
        }
        // Scrolling first composes the selected row, which attaches the requester. The short delay
        // lets that row attach before focus is requested, and runCatching absorbs the exception
        // requestFocus throws if the requester is still unattached.
        listState.scrollToItem(index)
        delay(50L)
        runCatching { selectedChannelFocusRequester.requestFocus() }
        restoreChannelFocusAfterFullscreenState.value = false
    }

    // Not keyed on the channel, so the previous channel's value stays visible until the new flow's
    // first emission arrives.
    val isFavoriteState = remember { mutableStateOf(false) }
    LaunchedEffect(selectedChannelState.value?.id) {
        val ch = selectedChannelState.value ?: return@LaunchedEffect
        // collect suspends for the life of the effect. Changing the selection cancels the old
        // collection and starts one for the new stream id, always with type "live" under this
        // playlist.
        favoriteRepository.observeIsFavorite(
            channelId = ch.stream.streamId,
            playlistId = playlistId,
            type = "live",
        ).collect { isFavoriteState.value = it }
    }

    // BoxWithConstraints supplies maxWidth, which the preview uses to size itself over the right
    // panel. The Row and the preview box are siblings here, so the preview draws above the panels.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(IzColor.background),
    ) {
        // These offsets mirror the layout: the right panel begins after the 340dp rail and is
        // padded by md on each side. For a 1280dp-wide body, the preview is 1280 − 340 − 2·md wide
        // and sits at x = 340 + md, y = md, which matches the black frame.
        val leftWidth = 340.dp
        val rightStart = leftWidth + IzSpacing.md
        val topStart = IzSpacing.md
        // The 1dp floor keeps the width positive when the body is narrower than the rail plus
        // padding.
        val previewWidth = (maxWidth - rightStart - IzSpacing.md).coerceAtLeast(1.dp)

        // In fullscreen the whole rail and panel leave the composition, along with the channel
        // list and its focus requester. This is why focus has to be restored by the effect above
        // once fullscreen ends.
        if (!isFullscreen)

        Row(modifier = Modifier.fillMaxSize()) {
            // Left rail (340dp)
            Column(
                modifier = Modifier
                    .width(leftWidth)
                    .fillMaxHeight()
                    .background(IzColor.backgroundDeep)
                    .padding(horizontal = IzSpacing.md, vertical = IzSpacing.md),
            ) {
                // Category drawer (☰) + label
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // ☰ opens category drawer (if categories available)
                    if (onSelectCategory != null) {
                        // The drawer icon appears only when onSelectCategory is given, since a
                        // drawer without that callback could not report a choice.
                        Icon(
                            imageVector = Icons.Filled.Menu,
                            contentDescription = stringResource(R.string.zap_categories),
                            modifier = Modifier
                                .size(22.dp)
                                .clickable { showCategoriesState.value = true },
                            tint = IzColor.primary,
                        )
                        Spacer(Modifier.width(IzSpacing.xs))
                    }
                    Text(
                        text = stringResource(R.string.zap_category).uppercase(),
                        color = IzColor.textSecondary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 2.sp,
                    )
                }
                // The category label becomes clickable only when onPickCategory is given. This is
                // a separate picker path from the drawer.
                Text(
                    text = categoryLabel.uppercase(),
                    color = IzColor.primary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Black,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = if (onPickCategory != null) {
                        Modifier.clickable { onPickCategory() }
                    } else {
                        Modifier
                    },
                )
                Spacer(Modifier.height(IzSpacing.sm))
                // Search field
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                        .clip(RoundedCornerShape(IzRadius.md))
                        .background(IzColor.surface2)
                        .padding(horizontal = IzSpacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Filled.Search,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = IzColor.muted,
                    )
                    Spacer(Modifier.width(IzSpacing.xs))
                    // Each keystroke updates the query, which recomputes the filtered list and can
                    // move the selection to its first match. That in turn reloads the preview.
                    BasicTextField(
                        value = queryState.value,
                        onValueChange = { queryState.value = it },
                        singleLine = true,
                        textStyle = TextStyle(color = IzColor.textPrimary, fontSize = 14.sp),
                        cursorBrush = SolidColor(IzColor.primary),
                        modifier = Modifier.fillMaxWidth(),
                        decorationBox = { inner ->
                            Box {
                                // The placeholder checks for an empty string, not a blank one, so
                                // typing spaces hides it even though the filter still treats the
                                // query as blank.
                                if (queryState.value.isEmpty()) {
                                    Text(
                                        text = stringResource(R.string.library_search_placeholder),
                                        color = IzColor.muted,
                                        fontSize = 14.sp,
                                    )
                                }
                                inner()
                            }
                        },
                    )
                }
                Spacer(Modifier.height(IzSpacing.sm))
                // The drawer replaces the channel list only while it is open and a callback
                // exists. With a null onSelectCategory the open flag has no effect.
                if (showCategoriesState.value && onSelectCategory != null) {
                    // Category drawer (☰ overlay)
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = stringResource(R.string.zap_categories),
                            color = IzColor.textPrimary,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Black,
                            modifier = Modifier.weight(1f),
                        )
                        Icon(
                            imageVector = Icons.Filled.Close,
                            contentDescription = null,
                            modifier = Modifier
                                .size(22.dp)
                                .clickable { showCategoriesState.value = false },
                            tint = IzColor.textSecondary,
                        )
                    }
                    Spacer(Modifier.height(IzSpacing.sm))
                    // Scrollable category list
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        // Category ids serve as lazy-list keys and must be unique, because Lazy
                        // lists reject duplicate keys.
                        items(categories.size, key = { categories[it].first }) { index ->
                            val (catId, catName) = categories[index]
                            // With selectedCategoryId null, no row is highlighted.
                            val isSelected = catId == selectedCategoryId
                            val catSource = rememberIzInteractionSource()
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(40.dp)
                                    .izFocusVisuals(catSource, RoundedCornerShape(IzRadius.sm), 1.02f)
                                    .clip(RoundedCornerShape(IzRadius.sm))
                                    .background(if (isSelected) IzColor.rowSelected else Color.Transparent)
                                    .clickable(interactionSource = catSource, indication = null) {
                                        // The choice is reported first and the drawer closed
                                        // after. The parent then decides which channels to pass in
                                        // next.
                                        onSelectCategory(catId)
                                        showCategoriesState.value = false
                                    }
                                    .padding(horizontal = IzSpacing.sm),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    text = catName,
                                    color = if (isSelected) IzColor.textPrimary else IzColor.textSecondary,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.weight(1f),
                                )
                                // A category missing from categoryCounts counts as 0, and zero
                                // counts are not shown.
                                val count = categoryCounts[catId] ?: 0
                                if (count > 0) {
                                    Text(
                                        text = count.toString(),
                                        color = IzColor.muted,
                                        fontSize = 11.sp,
                                    )
                                }
                            }
                        }
                    }
                } else {
                    // Channel list
                    LazyColumn(
                        state = listState,
                        verticalArrangement = Arrangement.spacedBy(IzSpacing.xxs),
                        modifier = Modifier.weight(1f),
                    ) {
                        // Channel ids must be unique here for the same key rule. The row number
                        // comes from the position in the filtered list, so the third search match
                        // shows 3 whatever its place in the full list.
                        items(filtered, key = { it.id }) { channel ->
                            val isSelected = selectedChannelState.value?.id == channel.id
                            // Only the selected row receives the shared focus requester.
                            ChannelRow(
                                number = filtered.indexOf(channel) + 1,
                                channel = channel,
                                selected = isSelected,
                                requester = if (isSelected) selectedChannelFocusRequester else null,
                                onClick = {
                                    if (isSelected) {
                                        // A first click on a row selects it and loads its preview.
                                        // A click on the already selected row opens fullscreen.
                                        openFullscreenForFocused()
                                    } else {
                                        selectedChannelState.value = channel
                                    }
                                },
                            )
                        }
                    }
                }
                // The count reflects the filtered list, so it shrinks as the search narrows.
                Text(
                    text = stringResource(R.string.zap_channels_count, filtered.size),
                    color = IzColor.muted,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(top = IzSpacing.xs),
                )
            }

            // Right info panel
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .padding(IzSpacing.md),
            ) {
                // Black frame underneath the preview player, which is laid over it
                // from the outer box.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(16f / 9f)
                        .clip(RoundedCornerShape(IzRadius.md))
                        .background(Color.Black),
                    contentAlignment = Alignment.TopStart,
                ) {
                }
                Spacer(Modifier.height(IzSpacing.sm))
                // "—" is shown while no channel is selected, for example when the search matches
                // nothing.
                val streamName = selectedChannelState.value?.stream?.name ?: "—"
                Text(
                    text = streamName,
                    color = IzColor.textPrimary,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Black,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(IzSpacing.sm))
                Row(horizontalArrangement = Arrangement.spacedBy(IzSpacing.sm)) {
                    // The star icon and the button tint both follow the observed favorite flow
                    // rather than a local toggle.
                    val favIcon = if (isFavoriteState.value) Icons.Filled.Star else Icons.Outlined.StarBorder
                    ZapAction(
                        favIcon,
                        stringResource(R.string.zap_favorite),
                        selected = isFavoriteState.value,
                    ) {
                        // The channel is read at click time. The repository call runs in the
                        // composition's coroutine scope, and the new favorite state arrives back
                        // through the observe flow collected above.
                        val ch = selectedChannelState.value ?: return@ZapAction
                        coroutineScope.launch {
                            favoriteRepository.toggle(
                                channelId = ch.stream.streamId,
                                playlistId = playlistId,
                                type = "live",
                                name = ch.stream.name,
                                streamIcon = ch.stream.streamIcon,
                                categoryName = ch.categoryName,
                            )
                        }
                    }
                    // Reconnect repeats the same load that the selection effect performs, for the
                    // current playlist and channel, and does nothing while either is null.
                    ZapAction(Icons.Filled.Refresh, stringResource(R.string.zap_reconnect)) {
                        val p = playlistState.value ?: return@ZapAction
                        val ch = selectedChannelState.value ?: return@ZapAction
                        previewPlayer?.loadZappingChannel(
                            playlist = p,
                            channel = ch
                        )
                    }
                    ZapAction(Icons.Filled.Fullscreen, stringResource(R.string.zap_fullscreen)) {
                        openFullscreenForFocused()
                    }
                    ZapAction(Icons.Filled.Info, stringResource(R.string.zap_info)) { }
                }
                Spacer(Modifier.height(IzSpacing.md))
                Text(
                    text = stringResource(R.string.zap_epg).uppercase(),
                    color = IzColor.textSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 2.sp,
                )
                Spacer(Modifier.height(IzSpacing.xxs))
                val category = selectedChannelState.value?.categoryName
                // Shows the selected channel's category name, falling back to the zap_epg_none
                // string when there is no selection or no category.
                Text(
                    text = category ?: stringResource(R.string.zap_epg_none),
                    color = IzColor.textSecondary,
                    fontSize = 14.sp,
                )
                Text(
                    text = stringResource(R.string.zap_epg_none),
                    color = IzColor.muted,
                    fontSize = 13.sp,
                )
            }
        }

        // Without a player, nothing covers the black frame, and in fullscreen the body shows only
        // its background.
        if (previewPlayer != null) {
            val previewModifier = (
                if (isFullscreen) {
                    Modifier.fillMaxSize()
                } else {
                    Modifier
                        .offset(x = rightStart, y = topStart)
                        .width(previewWidth)
                        .aspectRatio(16f / 9f)
                        .clip(RoundedCornerShape(IzRadius.md))
                }
            ).background(Color.Black)

            Box(
                modifier = previewModifier,
                contentAlignment = Alignment.TopStart,
            ) {
                // The surface view draws the same player instance in both modes, so switching to
                // fullscreen only resizes the box and does not reload the stream.
                MPVSurfaceView(
                    player = previewPlayer,
                    modifier = Modifier
                        .fillMaxSize(),
                )
            }
        }
    }
}

/**
 * Single channel row in the left rail; the selected flag and the optional
 * focus requester are passed in by the caller.
 */
@Composable
internal fun ChannelRow(
    number: Int,
    channel: LiveStreamWithCategory,
    selected: Boolean,
    requester: FocusRequester?,
    onClick: () -> Unit,
) {
    // The interaction source is shared by the focus visuals and the click handler, so focus and
    // press feedback come from the same source.
    val src = rememberIzInteractionSource()
    val shape = RoundedCornerShape(IzRadius.sm)
    var modifier = Modifier
        .fillMaxWidth()
        .height(52.dp)
    // The requester is attached before the focus visuals and the clickable, so a focus request
    // lands on this row's focusable node.
    if (requester != null) modifier = modifier.focusRequester(requester)
    Row(
        modifier = modifier
            .izFocusVisuals(src, shape, 1.02f)
            .clip(shape)
            .background(if (selected) IzColor.rowSelected else Color.Transparent)
            .clickable(interactionSource = src, indication = null, onClick = onClick)
            .padding(horizontal = IzSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 34dp width keeps channel names aligned whatever the number of digits.
        Text(
            text = number.toString(),
            color = IzColor.textSecondary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.width(34.dp),
        )
        Box(
            modifier = Modifier
                .size(38.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(IzColor.surface2),
            contentAlignment = Alignment.Center,
        ) {
            val icon = channel.stream.streamIcon
            // A null or blank icon leaves the 38dp placeholder box empty instead of starting an
            // image load.
            if (!icon.isNullOrBlank()) {
                AsyncImage(
                    model = icon,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
        Spacer(Modifier.width(IzSpacing.sm))
        Text(
            text = channel.stream.name,
            color = if (selected) IzColor.textPrimary else IzColor.textSecondary,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * A fixed-size action button in the right panel. Its label is uppercased for display and also used
 * as the icon's content description; when selected, the icon takes the live tint.
 */
@Composable
private fun ZapAction(
    icon: ImageVector,
    label: String,
    selected: Boolean = false,
    onClick: () -> Unit,
) {
    val src = rememberIzInteractionSource()
    val shape = RoundedCornerShape(IzRadius.md)
    Column(
        modifier = Modifier
            .width(170.dp)
            .height(64.dp)
            .izFocusVisuals(src, shape, IzFocusScale.Button)
            .clip(shape)
            .background(IzColor.surface2)
            .clickable(interactionSource = src, indication = null, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(22.dp),
            tint = if (selected) IzColor.live else IzColor.textPrimary,
        )
        Spacer(Modifier.height(IzSpacing.xxs))
        Text(
            text = label.uppercase(),
            color = IzColor.textPrimary,
            fontSize = 11.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 1.sp,
        )
    }
}

/**
 * Builds an m3u8 live URL from the playlist's credentials and starts playback of one channel on
 * this player with low-latency live settings.
 */
private fun MPVPlayer.loadZappingChannel(
    playlist: Playlist,
    channel: LiveStreamWithCategory
) {
    // The numeric stream id becomes the string key shared by the route lookup, telemetry and the
    // player.
    val streamId = channel.stream.streamId.toString()
    val url = PlaybackUrlBuilder(playlist).liveUrl(channel.stream.streamId, "m3u8")
    // proxyInputs may return null, in which case both proxy arguments reach routePlan as null.
    val routeArgs = MediaRouteManager.proxyInputs("live", streamId)
    // A lambda rather than a value: it is called once for the first load and also passed as
    // routePlanFactory, so the player can ask for a fresh route plan later.
    val routes = { SwarmCloudManager.routePlan(url, "live", streamId, routeArgs?.first, routeArgs?.second) }
    // Telemetry is started before loadRoutes so that the session is already open when playback
    // begins.
    PlaybackTelemetryState.start("live", streamId, channel.stream.name)
    loadRoutes(routes(), streamId, liveLowLatency = true, routePlanFactory = routes)
}
