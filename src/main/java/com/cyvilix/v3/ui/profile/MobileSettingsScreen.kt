/*
 * Builds the settings column for one playlist's account. Switches for DNS, proxy and background
 * playback are backed by their own stores. Below them come a parental-control switch, a content
 * refresh and a speed test, each given a copy of the playlist carrying the switch's current value.
 * The playlist is re-read from the repository once per id, so a value saved during an earlier
 * visit shows. The speed-test states held here feed the result line at the bottom.
 */
package com.cyvilix.v3.ui.profile

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.cyvilix.v3.R
import com.cyvilix.v3.data.PlayerPreferences
import com.cyvilix.v3.model.Playlist
import com.cyvilix.v3.networking.AppDns
import com.cyvilix.v3.ui.LocalPlaylistContentStore
import com.cyvilix.v3.ui.design.tokens.IzColor
import com.cyvilix.v3.ui.design.tokens.IzSpacing
import com.cyvilix.v3.ui.design.tokens.IzType
import com.cyvilix.v3.ui.localPlaylistRepository

/**
 * The app's settings for [playlist]: DNS, proxy, background playback, parental control, content
 * refresh and the speed test. Each setting is read from where it is kept, so it shows the saved
 * value after a restart.
 */
@Composable
fun MobileSettingsScreen(playlist: Playlist, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = LocalPlaylistContentStore.current
    val playlistRepo = localPlaylistRepository.current
    BackHandler(onBack = onBack)
    // The proxy flag is read from this preference file, which is fetched once per context.
    val prefs = remember(context) { context.getSharedPreferences(NETWORK_PREFS, Context.MODE_PRIVATE) }
    val playerPrefs = remember(context) { PlayerPreferences(context) }
    // The DNS provider is read once, on first composition. DnsSettingContent receives this state.
    val dnsState = remember { mutableStateOf(AppDns.provider) }
    // The proxy defaults to on when nothing is saved.
    val proxyState = remember(prefs) { mutableStateOf(prefs.getBoolean("proxy", true)) }
    // collectAsState with no initial value requires a StateFlow, so the switch starts from the
    // stored value and follows later changes.
    val backgroundState = playerPrefs.continuePlayingInBackground.collectAsState()
    // The caller's copy may predate an earlier change here, so the saved playlist is read again.
    val current = remember(playlist.id) { mutableStateOf(playlist) }
    // Starts from the caller's value so the switch has a value to show until the repository
    // answers.
    val parentalEnabled = remember(playlist.id) { mutableStateOf(playlist.filterAdultContent) }
    LaunchedEffect(playlist.id) {
        // If the repository has no playlist with this id, the caller's copy stays in use.
        playlistRepo.find(playlist.id)?.let {
            current.value = it
            parentalEnabled.value = it.filterAdultContent
        }
    }
    val syncing = remember { mutableStateOf(false) }
    val speedTesting = remember { mutableStateOf(false) }
    val speedTestResult = remember { mutableStateOf<ConnectionResult?>(null) }
    Column(
        Modifier.fillMaxSize().background(IzColor.background).verticalScroll(rememberScrollState())
            .padding(IzSpacing.md),
        verticalArrangement = Arrangement.spacedBy(IzSpacing.xs),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.common_back), tint = IzColor.textPrimary)
            }
            Text("Configurações", style = IzType.subtitle, color = IzColor.textPrimary)
        }
        DnsSettingContent(context, dnsState)
        ProxySettingContent(prefs, proxyState)
        PlayerSettingContent(playerPrefs, backgroundState)
        // The switch saves the filter in the repository; the refresh syncs with the filter it shows.
        val shown = current.value.copy(filterAdultContent = parentalEnabled.value)
        // Until the repository answers, shown is the caller's copy with the switch's value
        // applied.
        MobileSettingsParentalSwitch(shown, scope, playlistRepo, store, parentalEnabled)
        ContentSyncContent(scope, store, shown, syncing)
        MobileSettingsSpeedTestAction(scope, context, speedTesting, speedTestResult, shown)
        val result = speedTestResult.value
        Text(
            when {
                // A running test hides any older result, because this branch is checked before the
                // result.
                speedTesting.value -> "Testando..."
                result == null -> ""
                // %.1f and %d follow the default locale. For example, 12.34 Mbps and 85 ms give
                // "12.3 Mbps · 85 ms", then the network and the test time, and the decimal mark
                // may be a comma.
                result.ok -> "%.1f Mbps · %d ms · %s · %s".format(result.downloadMbps, result.latency, result.network, result.testedAt)
                else -> "Falha no teste: o servidor não respondeu."
            },
            style = IzType.body,
            color = if (result?.ok == false) IzColor.error else IzColor.textPrimary,
        )
    }
}
