package com.cyvilix.v3.ui.playlist

import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.cyvilix.v3.CyviLixApp
import com.cyvilix.v3.DeviceScreen
import com.cyvilix.v3.MainActivity
import com.cyvilix.v3.ui.AppNavigation
import com.cyvilix.v3.ui.design.IzTheme
import com.cyvilix.v3.ui.localPlaylistRepository
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** MainActivity's navigation with its controller held here, past the splash, driven as on the device. */
class AppUnderTest {
    val app = RuntimeEnvironment.getApplication() as CyviLixApp
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val screen = DeviceScreen(activity)
    lateinit var nav: NavHostController

    init {
        activity.setContent {
            nav = rememberNavController()
            CompositionLocalProvider(localPlaylistRepository provides app.playlistRepository) {
                IzTheme { AppNavigation(nav, app.playlistRepository, app.lastPlaylistStore) }
            }
        }
        until("the splash to leave") { nav.currentDestination?.route != "splash" }
    }

    fun open(route: String) {
        nav.navigate(route)
        screen.advance(500)
    }

    fun until(what: String, done: () -> Boolean) {
        repeat(300) {
            if (done()) return
            screen.advance(50)
        }
        throw AssertionError("waited for $what; on screen: ${screen.texts()}")
    }

    fun waitFor(text: String) = until("\"$text\"") { screen.has(text) }

    /** Replaces the text of the [index]th text field on screen. */
    fun setField(index: Int, text: String) {
        val field = screen.nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }[index]
        field.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        screen.advance(100)
    }

    fun tap(text: String) {
        check(screen.tap(text)) { "no \"$text\" on screen: ${screen.texts()}" }
        screen.advance(300)
    }

    /** Taps the last node labelled [text] (a dialog's button rather than its title). */
    fun tapLast(text: String) {
        val node = screen.nodes().last { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } && !node.boundsInWindow.isEmpty
        }
        activity.composeScene!!.tap(node.boundsInWindow.center)
        screen.advance(300)
    }
}
