package com.cyvilix.v3.ui.dashboard.detail

import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.cyvilix.v3.CyviLixApp
import com.cyvilix.v3.DeviceScreen
import com.cyvilix.v3.MainActivity
import com.cyvilix.v3.model.Playlist
import com.cyvilix.v3.model.PlaylistKind
import com.cyvilix.v3.ui.AppNavigation
import com.cyvilix.v3.ui.LocalPlaylistContentStore
import com.cyvilix.v3.ui.design.IzTheme
import com.cyvilix.v3.ui.localFavoriteRepository
import com.cyvilix.v3.ui.localPlaylistRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import xtream.XtreamPanelServer

/** The app's navigation on MainActivity, with playlist "p1" synced from the panel stand-in. */
class AppHarness {
    val app = RuntimeEnvironment.getApplication() as CyviLixApp
    val panel = XtreamPanelServer.start(0, File(XtreamPanelServer.SAMPLE_CATALOG))
    lateinit var nav: NavHostController
    val screen: DeviceScreen
    val seen = mutableSetOf<String>()

    init {
        val playlist = Playlist("p1", "Demo", PlaylistKind.XTREAM, panel.address, "demo", "demo")
        runBlocking {
            app.playlistRepository.add(playlist)
            app.playlistContentStore.syncFromNetworkReplacingLocal(playlist) {}
            app.playlistContentStore.loadPlaylistSuspending(playlist)
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.setContent {
            nav = rememberNavController()
            CompositionLocalProvider(
                LocalPlaylistContentStore provides app.playlistContentStore,
                localPlaylistRepository provides app.playlistRepository,
                localFavoriteRepository provides app.favoriteRepository,
            ) { IzTheme { AppNavigation(nav, app.playlistRepository, app.lastPlaylistStore) } }
        }
        screen = DeviceScreen(activity)
        until { nav.currentDestination?.route != "splash" }
    }

    fun open(route: String) {
        nav.navigate(route)
        screen.advance(100)
    }

    /** Runs frames until [done]; every text seen on the way is kept in [seen]. */
    fun until(done: () -> Boolean) {
        repeat(200) {
            seen += screen.texts()
            if (done()) return
            screen.advance(50)
        }
        throw AssertionError("timed out on ${nav.currentDestination?.route}: ${screen.texts()}")
    }

    fun route() = nav.currentDestination?.route

    fun arg(name: String) = nav.currentBackStackEntry?.arguments?.get(name)
}
