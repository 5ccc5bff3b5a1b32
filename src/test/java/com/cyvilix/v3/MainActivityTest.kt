/*
 * Checks MainActivity's start-up under Robolectric on the phone-sized screen: the splash shows and
 * then leaves, and the route opened after it depends on the saved playlists and the remembered
 * last playlist. Each routing test seeds the application's playlist repository and last-playlist
 * store before any activity exists. entryAfterSplash then builds AppUnderTest, which starts
 * MainActivity, waits until navigation has left the splash and settled, and hands back the entry
 * the app landed on.
 */
package com.cyvilix.v3

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cyvilix.v3.model.Playlist
import com.cyvilix.v3.model.PlaylistKind
import com.cyvilix.v3.ui.Routes
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class MainActivityTest {
    /**
     * The activity each test starts runs in this same application, so rows written through it here
     * are what MainActivity finds at start-up.
     */
    private val app = RuntimeEnvironment.getApplication() as CyviLixApp

    @Test
    fun startShowsTheSplashThenLeavesIt() {
        val screen = DeviceScreen(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        screen.advance(100)
        // The texts on screen are passed as the assertion message, so a failure shows what was
        // displayed instead.
        assertTrue(screen.texts().toString(), screen.has("C A R R E G A N D O"))
        assertTrue(screen.hasDescription("IZ Play"))
        // 5000 ms of frames in 16 ms steps, by which time the test expects the splash to be gone.
        screen.advance(5000)
        assertFalse(screen.texts().toString(), screen.has("C A R R E G A N D O"))
    }

    @Test
    fun freshInstallGoesToXtreamSetup() {
        val entry = entryAfterSplash()
        // With no saved playlist, start-up lands on the Xtream setup route with no playlistId
        // argument.
        assertEquals(Routes.addXtreamPlaylist(), entry.destination.route)
        assertNull(entry.arguments?.getString("playlistId"))
    }

    @Test
    fun lastPlaylistOpensItsDashboardWithTheSplashOffTheBackStack() {
        runBlocking {
            app.playlistRepository.add(Playlist("p1", "Casa", PlaylistKind.XTREAM))
            app.playlistRepository.add(Playlist("p2", "Lista", PlaylistKind.M3U))
        }
        // p2 is remembered although p1 was added first, so opening p2 shows that the stored choice
        // decides, not the insertion order.
        app.lastPlaylistStore.write("p2")
        val entry = entryAfterSplash()
        // The route is compared as the pattern with its placeholder; the actual id is read from
        // the arguments.
        assertEquals(Routes.dashboard("{playlistId}"), entry.destination.route)
        assertEquals("p2", entry.arguments?.getString("playlistId"))
        // No previous entry: the splash is not left under the dashboard on the back stack.
        assertNull(navController.previousBackStackEntry)
    }

    @Test
    fun staleLastPlaylistIsForgottenAndTheFirstOpens() {
        runBlocking { app.playlistRepository.add(Playlist("p1", "Casa", PlaylistKind.XTREAM)) }
        // "deleted" matches no saved playlist, so start-up opens the only saved one, p1, and
        // clears the stored id, which then reads back as null.
        app.lastPlaylistStore.write("deleted")
        val entry = entryAfterSplash()
        assertEquals("p1", entry.arguments?.getString("playlistId"))
        assertNull(app.lastPlaylistStore.read())
    }

    /**
     * Set only by entryAfterSplash; a test must call that before reading it.
     */
    private lateinit var navController: NavHostController

    /** MainActivity's navigation after the splash. */
    private fun entryAfterSplash(): NavBackStackEntry {
        navController = AppUnderTest().nav
        return navController.currentBackStackEntry!!
    }
}
