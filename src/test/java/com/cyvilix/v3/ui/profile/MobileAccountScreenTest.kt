/*
 * Hosts MobileAccountScreen on its own, with a saved playlist pointed at an unused local port and
 * callbacks that record which navigation was requested. The test checks the shown details, the
 * edit and settings buttons, and creating and switching profiles. After each profile step it reads
 * the stored profiles back with loadProfiles.
 */
package com.cyvilix.v3.ui.profile

import com.cyvilix.v3.AppUnderTest
import com.cyvilix.v3.TALL
import com.cyvilix.v3.savedPlaylist
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL)
class MobileAccountScreenTest {
    @Test
    fun showsTheAccountOpensEditAndSettingsAndChoosesAProfile() {
        val app = RuntimeEnvironment.getApplication() as com.cyvilix.v3.CyviLixApp
        val playlist = savedPlaylist("http://127.0.0.1:9")
        val opened = mutableListOf<String>()
        val ui = AppUnderTest {
            // The callbacks are back, settings and edit, in that order, so "Editar" records
            // "xtream".
            MobileAccountScreen(playlist, "3.0.22", { opened += "back" }, { opened += "settings" }, { opened += "xtream" })
        }
        listOf("Demo", "http://127.0.0.1:9", "3.0.22").forEach(ui::waitFor)
        ui.tap("Editar")
        ui.tap("Configurações")
        assertEquals(listOf("xtream", "settings"), opened)

        ui.tap("Novo perfil")
        ui.tap("3")
        ui.tap("Drama")
        ui.waitFor("Perfil 2")
        val second = loadProfiles(app, playlist)
        // The new profile gets id "2" and becomes active as soon as it is created.
        assertEquals("2", second.activeProfileId)
        assertEquals(2 to setOf("Drama"), second.activeProfile!!.let { it.avatar to it.genres })

        // The first profile's avatar in the profile row (avatar 1) comes before the grid's.
        ui.tap("1")
        val back = loadProfiles(app, playlist)
        // Switching back activates profile "1" and keeps both profiles in creation order.
        assertEquals("1" to listOf("1", "2"), back.activeProfileId to back.profiles.map { it.id })
    }
}
