/*
 * Hosts MobileSettingsScreen for a saved playlist "p1" on a local sample Xtream panel, taps
 * settings and then reads each result from where it is stored. The first test syncs the catalogue
 * and changes DNS, background playback, proxy and parental control. Turning on the adult filter
 * re-syncs, and the live count drops from 4 to 3. The second test runs the speed test against the
 * panel, then again after stopping it.
 */
package com.cyvilix.v3.ui.profile

import android.content.Context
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
import org.junit.Assert.assertFalse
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

    @After
    fun stop() = panel.stop()

    private fun settings(playlist: Playlist) = AppUnderTest { MobileSettingsScreen(playlist, onBack = {}) }

    /**
     * Polled inside until, so it is read repeatedly while a sync is still writing.
     */
    private fun liveCount() = runBlocking { app.playlistContentStore.catalogStats("p1").live }

    @Test
    fun eachSettingIsSavedAndContentRefreshResyncs() {
        val ui = settings(savedPlaylist(panel.address))
        ui.tap("Atualizar conteúdo")
        // 4 is the unfiltered live count of the sample catalogue.
        ui.until("the refresh") { liveCount() == 4 }
        ui.tap("DNS do aplicativo")
        ui.tap(AppDns.GOOGLE)
        ui.tap("Reprodução em segundo plano")
        ui.tap("Ativar proxy")
        ui.tap("Controle parental")
        // Parental control saves the filter and re-syncs without the adult channel.
        ui.until("the filtered sync") { liveCount() == 3 }
        assertTrue(runBlocking { app.playlistRepository.find("p1") }!!.filterAdultContent)
        // Read back as a restarted activity does.
        AppDns.initialize(app)
        assertEquals(AppDns.GOOGLE, AppDns.provider)
        assertTrue(PlayerPreferences(app).continuePlayingInBackground.value)
        // The default passed is true, so this passes only when "proxy" was actually written as
        // false by the tap.
        assertFalse(app.getSharedPreferences(NETWORK_PREFS, Context.MODE_PRIVATE).getBoolean("proxy", true))
    }

    @Test
    fun speedTestReportsAFigureFromTheServerAndAFailureWhenItIsDown() {
        val ui = settings(savedPlaylist(panel.address))
        ui.tap("Iniciar teste")
        // Expects one decimal digit after a dot or comma, then whole milliseconds, for example
        // "12,5 Mbps · 40 ms".
        ui.until("a figure") { ui.screen.texts().any { Regex("""\d+[.,]\d Mbps · \d+ ms""").containsMatchIn(it) } }

        // With the server gone, the second run must end in the failure message.
        panel.stop()
        ui.tap("Iniciar teste")
        ui.waitFor("Falha no teste: o servidor não respondeu.")
    }
}
