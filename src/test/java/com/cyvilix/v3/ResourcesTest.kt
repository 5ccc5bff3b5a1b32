/*
 * Checks that strings, a colour and a drawable resolve through their generated R ids, including
 * strings formatted with an Int argument.
 */
package com.cyvilix.v3

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun resourcesLoadByTheirRIds() {
        val app = RuntimeEnvironment.getApplication()
        // ZappingBody formats the channel count, the track list the track id, both as Int.
        assertEquals("12 canais", app.getString(R.string.zap_channels_count, 12))
        assertEquals("Faixa 3", app.getString(R.string.track_index, 3))
        assertEquals("Buscar na biblioteca", app.getString(R.string.library_search_placeholder))
        // getColor returns an ARGB Int, while the hex literal is a Long in Kotlin, so it is
        // narrowed with toInt before comparing.
        assertEquals(0xFF0A0A0B.toInt(), app.getColor(R.color.ic_launcher_bg))
        assertEquals(280, app.getDrawable(R.drawable.cyvilix_logo)!!.intrinsicWidth)
    }
}
