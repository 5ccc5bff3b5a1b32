package com.cyvilix.v3.ui.settings

import com.cyvilix.v3.AppUnderTest
import com.cyvilix.v3.TALL
import com.cyvilix.v3.syncedPanel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL)
class PlaylistSettingsBodyTest {
    private val panel = syncedPanel()
    private val ui = AppUnderTest { PlaylistSettingsBody("p1", "3.0.22", {}, {}) }
    private val app = ui.app

    @After
    fun stop() = panel.stop()

    @Test
    fun showsServerAndCountsRevealsThePasswordAndTheAdultFilterResyncs() {
        // The server address, status and catalogue counts come from the synced panel.
        listOf(panel.address, "Active", "4", "3", "2").forEach(ui::waitFor)

        // The user and, once revealed, the password read "demo".
        ui.tap("Mostrar")
        // The username always shows "demo", so two matches mean the password is revealed too.
        ui.until("the password") { ui.screen.texts().count { it == "demo" } == 2 }
        ui.tap("Ocultar")
        ui.until("the password hidden") { ui.screen.texts().count { it == "demo" } == 1 }

        // The first switch is the adult filter, as the wait below shows.
        ui.tapSwitch(0)
        ui.until("the filtered re-sync") {
            // The re-sync has rewritten the live categories without the adult one.
            runBlocking { app.database.categoryDao().getByType("p1", "live") }.none { "Adult" in it.name }
        }
        // The categories are written back before the streams, so the count is read once the sync
        // has ended and the screen shows the new count.
        ui.until("the new count") { !ui.screen.has("4") }
        assertEquals(3, runBlocking { app.playlistContentStore.catalogStats("p1") }.live)
    }
}
