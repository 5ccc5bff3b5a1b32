package com.cyvilix.v3.ui.downloads

import com.cyvilix.v3.PHONE
import com.cyvilix.v3.ui.Routes
import com.cyvilix.v3.ui.search.AppScreens
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class DownloadsTest {
    @Test
    fun downloadsOpensOnItsEmptyStateAndGoesBack() {
        val ui = AppScreens()
        val before = ui.nav.currentDestination?.route
        ui.open(Routes.downloads("p1"))
        ui.waitFor("Nenhum download")
        ui.tap("Voltar")
        assertEquals(before, ui.nav.currentDestination?.route)
    }
}
