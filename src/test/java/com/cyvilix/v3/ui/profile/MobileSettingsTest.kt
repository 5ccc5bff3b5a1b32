package com.cyvilix.v3.ui.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.cyvilix.v3.AppUnderTest
import com.cyvilix.v3.CyviLixApp
import com.cyvilix.v3.TALL
import com.cyvilix.v3.data.PlayerPreferences
import com.cyvilix.v3.model.Playlist
import com.cyvilix.v3.networking.AppDns
import com.cyvilix.v3.savedPlaylist
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import xtream.XtreamPanelServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL)
class MobileSettingsTest {
    private val app = RuntimeEnvironment.getApplication() as CyviLixApp
    private val panel = XtreamPanelServer.start(0, File(XtreamPanelServer.SAMPLE_CATALOG))
    private val result = mutableStateOf<ConnectionResult?>(null)

    @After
    fun stop() = panel.stop()

    /** MobileSettingsScreen's sections, joined as it joins them, but the proxy one (waits for MediaRouteManager). */
    private fun settings(playlist: Playlist, result: MutableState<ConnectionResult?>) = AppUnderTest {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        val prefs = remember { PlayerPreferences(context) }
        val parental = remember { mutableStateOf(false) }
        val shown = playlist.copy(filterAdultContent = parental.value)
        Column {
            DnsSettingContent(context, remember { mutableStateOf(AppDns.provider) })
            PlayerSettingContent(prefs, prefs.continuePlayingInBackground.collectAsState())
            MobileSettingsParentalSwitch(shown, scope, app.playlistRepository, app.playlistContentStore, parental)
            ContentSyncContent(scope, app.playlistContentStore, shown, remember { mutableStateOf(false) })
            MobileSettingsSpeedTestAction(scope, context, remember { mutableStateOf(false) }, result, playlist)
        }
    }

    private fun liveCount() = runBlocking { app.playlistContentStore.catalogStats("p1").live }

    @Test
    fun eachSettingIsSavedAndContentRefreshResyncs() {
        val ui = settings(savedPlaylist(panel.address), result)
        ui.tap("Atualizar conteúdo")
        ui.until("the refresh") { liveCount() == 4 }
        ui.tap("DNS do aplicativo")
        ui.tap(AppDns.GOOGLE)
        ui.tap("Reprodução em segundo plano")
        ui.tap("Controle parental")
        // Parental control saves the filter and re-syncs without the adult channel.
        ui.until("the filtered sync") { liveCount() == 3 }
        assertTrue(runBlocking { app.playlistRepository.find("p1") }!!.filterAdultContent)
        // Read back as a restarted activity does.
        AppDns.initialize(app)
        assertEquals(AppDns.GOOGLE, AppDns.provider)
        assertTrue(PlayerPreferences(app).continuePlayingInBackground.value)
    }

    @Test
    fun speedTestReportsAFigureFromTheServerAndAFailureWhenItIsDown() {
        val ui = settings(savedPlaylist(panel.address), result)
        ui.tap("Iniciar teste")
        ui.until("a result") { result.value != null }
        assertTrue(result.value!!.run { ok && downloadMbps > 0 && latency != null })

        panel.stop()
        result.value = null
        ui.tap("Iniciar teste")
        ui.until("a result") { result.value != null }
        assertEquals(false, result.value!!.ok)
        assertNull(result.value!!.latency)
    }
}
