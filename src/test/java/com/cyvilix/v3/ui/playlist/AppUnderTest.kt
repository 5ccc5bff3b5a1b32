package com.cyvilix.v3.ui.playlist

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavHostController
import com.cyvilix.v3.CyviLixApp
import com.cyvilix.v3.DeviceScreen
import com.cyvilix.v3.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** MainActivity past the splash, driven as on the device, with its navigation at hand. */
class AppUnderTest {
    val app = RuntimeEnvironment.getApplication() as CyviLixApp
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val screen = DeviceScreen(activity)
    val nav: NavHostController = activity.navController!!

    init {
        until("the splash to leave") { nav.currentDestination?.route != "splash" }
        settle()
    }

    fun open(route: String) {
        nav.navigate(route)
        settle()
    }

    /**
     * Runs frames until NavHost's cross-fade has ended: while it runs, the screen being left is
     * still composed (its fields come first in the semantics tree).
     */
    private fun settle() = until("the navigation to settle") {
        val current = nav.currentBackStackEntry
        current?.lifecycle?.currentState == Lifecycle.State.RESUMED && nav.visibleEntries.value == listOf(current)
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

    /** Taps the last node labelled or described [text] (a dialog's button rather than its title). */
    fun tapLast(text: String) {
        val node = screen.nodes().last { node ->
            (node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } ||
                text in node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()) &&
                !node.boundsInWindow.isEmpty
        }
        activity.composeScene!!.tap(node.boundsInWindow.center)
        screen.advance(300)
    }
}
