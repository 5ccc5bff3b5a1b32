package com.cyvilix.v3.ui.settings

import com.cyvilix.v3.CyviLixApp
import com.cyvilix.v3.ui.profile.Screen
import com.cyvilix.v3.ui.profile.TALL
import com.cyvilix.v3.ui.profile.savedPlaylist
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import xtream.XtreamPanelServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL)
class PlaylistSettingsBodyTest {
    private val app = RuntimeEnvironment.getApplication() as CyviLixApp
    private val panel = XtreamPanelServer.start(0, File(XtreamPanelServer.SAMPLE_CATALOG))

    @After
    fun stop() = panel.stop()

    @Test
    fun showsServerAndCountsRevealsThePasswordAndTheAdultFilterResyncs() {
        val playlist = savedPlaylist(app, panel.address)
        runBlocking { app.playlistContentStore.syncFromNetworkReplacingLocal(playlist) {} }
        val ui = Screen { PlaylistSettingsBody("p1", "3.0.22", {}, {}) }
        listOf(panel.address, "Active", "4", "3", "2").forEach(ui::waitFor)

        // The user and, once revealed, the password read "demo".
        ui.tap("Mostrar")
        ui.until("the password") { ui.screen.texts().count { it == "demo" } == 2 }
        ui.tap("Ocultar")
        ui.until("the password hidden") { ui.screen.texts().count { it == "demo" } == 1 }

        ui.tapSwitch(0)
        ui.until("the filtered re-sync") {
            runBlocking { app.appDatabaseForDownloads.categoryDao().getByType("p1", "live") }.none { "Adult" in it.name }
        }
        assertEquals(3, runBlocking { app.playlistContentStore.catalogStats("p1") }.live)
        ui.until("the new count") { !ui.screen.has("4") }
    }
}
