package com.cyvilix.v3.ui.profile

import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.SemanticsProperties
import com.cyvilix.v3.CyviLixApp
import com.cyvilix.v3.DeviceScreen
import com.cyvilix.v3.MainActivity
import com.cyvilix.v3.model.Playlist
import com.cyvilix.v3.model.PlaylistKind
import com.cyvilix.v3.ui.LocalPlaylistContentStore
import com.cyvilix.v3.ui.design.IzTheme
import com.cyvilix.v3.ui.localPlaylistRepository
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** One screen of the app composed in MainActivity with the app's stores, driven as on the device. */
class Screen(content: @Composable () -> Unit) {
    val app = RuntimeEnvironment.getApplication() as CyviLixApp
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val screen = DeviceScreen(activity)

    init {
        activity.setContent {
            CompositionLocalProvider(
                LocalPlaylistContentStore provides app.playlistContentStore,
                localPlaylistRepository provides app.playlistRepository,
            ) { IzTheme(content) }
        }
        screen.advance(300)
    }

    fun until(what: String, done: () -> Boolean) {
        repeat(400) {
            if (done()) return
            screen.advance(50)
        }
        throw AssertionError("waited for $what; on screen: ${screen.texts()}")
    }

    fun waitFor(text: String) = until("\"$text\"") { screen.has(text) }

    fun tap(text: String) {
        check(screen.tap(text)) { "no \"$text\" on screen: ${screen.texts()}" }
        screen.advance(300)
    }

    /** Taps the [index]th switch on screen. */
    fun tapSwitch(index: Int) {
        val node = screen.nodes().filter { SemanticsProperties.ToggleableState in it.config }[index]
        activity.composeScene!!.tap(node.boundsInWindow.center)
        screen.advance(300)
    }
}

/** A phone screen tall enough to show a whole settings page. */
const val TALL = "w360dp-h1400dp-xhdpi"

/** A saved Xtream playlist on [server] with the sample panel's account. */
fun savedPlaylist(app: CyviLixApp, server: String, filterAdult: Boolean = false): Playlist =
    Playlist("p1", "Demo", PlaylistKind.XTREAM, server, "demo", "demo", filterAdultContent = filterAdult)
        .also { runBlocking { app.playlistRepository.add(it) } }
