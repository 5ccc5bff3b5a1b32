/*
 * Composes the settings tab of one playlist. It first loads the playlist by id and shows a loading
 * line until it arrives. Only then are the screen's states created: an editable copy of the
 * playlist, the catalogue counts, the sync flags and messages, the password toggle, and the panel
 * login result for Xtream only. PlaylistAdultContentSwitch and SyncItemContent receive those
 * states and can change the playlist and the counts. reloadStats fills the counts, and
 * SubscriptionItems renders the login result.
 */
package com.cyvilix.v3.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemColors
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.cyvilix.v3.R
import com.cyvilix.v3.data.PlaylistContentStore
import com.cyvilix.v3.model.Playlist
import com.cyvilix.v3.model.PlaylistKind
import com.cyvilix.v3.networking.XtreamApiClient
import com.cyvilix.v3.networking.XtreamApiException
import com.cyvilix.v3.networking.XtreamUserInfo
import com.cyvilix.v3.ui.LocalPlaylistContentStore
import com.cyvilix.v3.ui.design.tokens.IzColor
import com.cyvilix.v3.ui.design.tokens.IzRadius
import com.cyvilix.v3.ui.design.tokens.IzSpacing
import com.cyvilix.v3.ui.design.tokens.IzType
import com.cyvilix.v3.ui.localPlaylistRepository

/**
 * The dashboard's settings tab for one playlist: its name, server and account (password hidden
 * until revealed), subscription, catalogue counts, the adult filter and re-download, the library
 * and the app version.
 */
@Composable
fun PlaylistSettingsBody(
    playlistId: String,
    appVersion: String,
    onOpenDownloads: () -> Unit,
    onOpenHistory: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val playlistRepository = localPlaylistRepository.current
    // Keyed on the id: another playlist resets this to null and shows the loading line until its
    // lookup ends. An id that is not found keeps that line.
    val loaded = remember(playlistId) { mutableStateOf<Playlist?>(null) }
    LaunchedEffect(playlistId) { loaded.value = playlistRepository.find(playlistId) }
    val playlist = loaded.value
    if (playlist == null) {
        Box(modifier.padding(IzSpacing.md)) { Text(stringResource(R.string.settings_loading_info), color = IzColor.textSecondary) }
        // Returning here means the states below exist only once a playlist is loaded, and they are
        // dropped whenever it becomes null again.
        return
    }
    val contentStore = LocalPlaylistContentStore.current
    val scope = rememberCoroutineScope()
    // Seeded once per id with the loaded playlist. The adult switch writes its changes here, and
    // the cards read pl from it.
    val playlistState = remember(playlistId) { mutableStateOf(playlist) }
    val statsState = remember(playlistId) { mutableStateOf<PlaylistContentStore.CatalogStats?>(null) }
    val isSyncing = remember { mutableStateOf(false) }
    val syncError = remember { mutableStateOf<String?>(null) }
    val syncMessage = remember { mutableStateOf<String?>(null) }
    val passwordRevealed = remember { mutableStateOf(false) }
    // null means not fetched yet. A failure holds what login threw, and a success may still carry
    // no user info.
    val account = remember(playlistId) { mutableStateOf<Result<XtreamUserInfo?>?>(null) }
    LaunchedEffect(playlistId) { reloadStats(contentStore, playlistId, statsState) }
    LaunchedEffect(playlistId) {
        // Only Xtream playlists log in. runCatching keeps any failure as the result instead of
        // throwing out of the effect.
        if (playlist.kind == PlaylistKind.XTREAM) account.value = runCatching { XtreamApiClient(playlist).login().userInfo }
    }
    val pl = playlistState.value
    Column(
        modifier.verticalScroll(rememberScrollState()).padding(IzSpacing.md),
        verticalArrangement = Arrangement.spacedBy(IzSpacing.sm),
    ) {
        SettingsCard(stringResource(R.string.settings_card_playlist_info)) {
            InfoItem(stringResource(R.string.settings_name), pl.name)
        }
        SettingsCard(stringResource(R.string.settings_card_server)) {
            InfoItem(stringResource(R.string.settings_server), pl.serverUrl)
            InfoItem(stringResource(R.string.settings_user), pl.username)
            ListItem(
                headlineContent = { Text(stringResource(R.string.settings_password)) },
                supportingContent = { Text(if (passwordRevealed.value) pl.password else "•".repeat(8)) },
                trailingContent = {
                    IconButton(onClick = { passwordRevealed.value = !passwordRevealed.value }) { PasswordRevealIcon(passwordRevealed) }
                },
                colors = clickableListItemColors(),
            )
        }
        // M3U playlists get no subscription card, which matches the login done only for Xtream.
        if (pl.kind == PlaylistKind.XTREAM) {
            SettingsCard(stringResource(R.string.settings_card_subscription)) { SubscriptionItems(account.value) }
        }
        SettingsCard(stringResource(R.string.settings_card_stats)) {
            val stats = statsState.value
            val loading = stringResource(R.string.common_loading)
            // Each count shows the loading text while the stats are still null.
            InfoItem(stringResource(R.string.settings_live_count), stats?.live?.toString() ?: loading)
            InfoItem(stringResource(R.string.settings_vod_count), stats?.vod?.toString() ?: loading)
            InfoItem(stringResource(R.string.settings_series_count), stats?.series?.toString() ?: loading)
        }
        SettingsCard(stringResource(R.string.settings_card_content)) {
            ListItem(
                headlineContent = { Text(stringResource(R.string.settings_adult_filter)) },
                supportingContent = { Text(stringResource(R.string.settings_adult_filter_subtitle)) },
                trailingContent = {
                    PlaylistAdultContentSwitch(
                        pl, scope, playlistRepository, playlistState, contentStore, statsState, playlistId,
                        isSyncing, syncError, syncMessage,
                    )
                },
                colors = clickableListItemColors(),
            )
            // Gets the same stats and sync states as the adult switch above, so both report
            // through one set of flags and messages.
            SyncItemContent(scope, contentStore, pl, statsState, playlistId, isSyncing, syncError, syncMessage)
        }
        SettingsCard(stringResource(R.string.settings_card_library)) {
            PlaylistSettingsListItems(onOpenDownloads = onOpenDownloads, onOpenHistory = onOpenHistory)
        }
        SettingsCard(stringResource(R.string.settings_card_about)) {
            InfoItem(stringResource(R.string.settings_version), appVersion)
        }
    }
}

/** The account's status, expiry and connections as the panel's login reports them. */
@Composable
private fun SubscriptionItems(account: Result<XtreamUserInfo?>?) {
    // Covers three cases: not fetched yet, a failure or missing user info, and the account itself.
    val info = account?.getOrNull()
    when {
        account == null -> InfoItem(stringResource(R.string.settings_subscription_status), stringResource(R.string.settings_loading_info))
        info == null -> InfoItem(
            stringResource(R.string.settings_subscription_status),
            stringResource((account.exceptionOrNull() as? XtreamApiException)?.messageRes ?: R.string.settings_unknown_error),
        )
        else -> {
            InfoItem(stringResource(R.string.settings_subscription_status), info.status ?: stringResource(R.string.settings_subscription_unknown))
            // exp_date is in epoch seconds; none (or 0) means the account does not expire.
            val expiresMs = info.expDate?.toLongOrNull()?.takeIf { it > 0 }?.times(1000)
            // Counts whole days by Long division, rounding toward zero: 36 h left gives 1, and 20
            // h gives 0, which shows as expiring today.
            val daysLeft = expiresMs?.let { (it - System.currentTimeMillis()) / 86_400_000 }
            InfoItem(
                stringResource(R.string.settings_card_subscription),
                when {
                    expiresMs == null || daysLeft == null -> stringResource(R.string.settings_unlimited)
                    // Checked before the zero-day case, so an account 20 h past expiry, which also
                    // gives 0 days by division, shows as expired.
                    expiresMs < System.currentTimeMillis() -> stringResource(R.string.settings_expired)
                    daysLeft == 0L -> stringResource(R.string.settings_expires_today)
                    else -> stringResource(R.string.settings_days_left, daysLeft.toInt())
                },
            )
            // A missing count shows as 0.
            InfoItem(stringResource(R.string.settings_active_connection), info.activeCons?.toString() ?: "0")
            InfoItem(
                stringResource(R.string.settings_max_connection),
                info.maxConnections?.takeIf { it > 0 }?.toString() ?: stringResource(R.string.settings_unlimited_or_unknown),
            )
        }
    }
}

@Composable
private fun SettingsCard(title: String, content: @Composable () -> Unit) {
    Card(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(IzRadius.card),
        colors = CardDefaults.cardColors(containerColor = IzColor.surface),
    ) {
        // Card content stacks in a column: the title, then the card's rows.
        Text(title, Modifier.padding(start = IzSpacing.md, top = IzSpacing.sm), style = IzType.category, color = IzColor.textPrimary)
        content()
    }
}

@Composable
private fun InfoItem(label: String, value: String) {
    // A read-only label and value row in the cards' transparent colours.
    ListItem(headlineContent = { Text(label) }, supportingContent = { Text(value) }, colors = clickableListItemColors())
}

/** List item colours on the cards: a transparent container so the card's surface shows. */
@Composable
internal fun clickableListItemColors(): ListItemColors = ListItemDefaults.colors(
    containerColor = Color.Transparent,
    headlineColor = IzColor.textPrimary,
    supportingColor = IzColor.textSecondary,
    trailingIconColor = IzColor.textSecondary,
)

/** Makes a row clickable, ignoring taps while [enabled] is false. */
internal fun Modifier.clickableEnabled(enabled: Boolean, onClick: () -> Unit): Modifier =
    clickable(enabled = enabled, onClick = onClick)

/** Reads the catalogue counts of [playlistId] into [statsState]. */
internal suspend fun reloadStats(
    contentStore: PlaylistContentStore,
    playlistId: String,
    statsState: MutableState<PlaylistContentStore.CatalogStats?>,
) {
    // Suspends until the store returns the counts; the cards show the loading text until then.
    statsState.value = contentStore.catalogStats(playlistId)
}
