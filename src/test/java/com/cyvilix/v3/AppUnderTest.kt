package com.cyvilix.v3

import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavHostController
import com.cyvilix.v3.data.local.CategoryEntity
import com.cyvilix.v3.data.local.LiveStreamEntity
import com.cyvilix.v3.data.local.SeriesEntity
import com.cyvilix.v3.data.local.VodStreamEntity
import com.cyvilix.v3.data.replaceLocalRows
import com.cyvilix.v3.model.Playlist
import com.cyvilix.v3.model.PlaylistKind
import com.cyvilix.v3.ui.LocalPlaylistContentStore
import com.cyvilix.v3.ui.design.IzTheme
import com.cyvilix.v3.ui.localFavoriteRepository
import com.cyvilix.v3.ui.localPlaylistRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import xtream.XtreamPanelServer

/**
 * MainActivity driven as on the device: its own navigation past the splash, or, given [content],
 * that one screen with the app's stores around it.
 */
class AppUnderTest(content: (@Composable () -> Unit)? = null) {
    /**
     * The cast throws if the running application isn't CyviLixApp.
     */
    val app = RuntimeEnvironment.getApplication() as CyviLixApp
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val screen = DeviceScreen(activity)
    /**
     * Throws until MainActivity has set its navigation controller.
     */
    val nav: NavHostController get() = activity.navController!!

    init {
        if (content != null) {
            // Replaces MainActivity's content, so only the given screen is shown, with the same
            // stores the app provides.
            activity.setContent {
                CompositionLocalProvider(
                    LocalPlaylistContentStore provides app.playlistContentStore,
                    localPlaylistRepository provides app.playlistRepository,
                    localFavoriteRepository provides app.favoriteRepository,
                ) { IzTheme(content) }
            }
            // 300 ms of frames for the first composition to settle.
            screen.advance(300)
        } else {
            until("the splash to leave") { nav.currentDestination?.route != "splash" }
            settle()
        }
    }

    fun open(route: String) {
        nav.navigate(route)
        settle()
    }

    /**
     * Runs frames until NavHost's cross-fade has ended: while it runs, the screen being left is
     * still composed (its fields come first in the semantics tree).
     */
    fun settle() = until("the navigation to settle") {
        val current = nav.currentBackStackEntry
        // The screen being left must be gone from the visible entries, not just paused.
        current?.lifecycle?.currentState == Lifecycle.State.RESUMED && nav.visibleEntries.value == listOf(current)
    }

    fun until(what: String = "the screen", done: () -> Boolean) {
        // At most 400 × 50 ms, which is 20 s of screen time, before the wait fails with the route
        // and the texts.
        repeat(400) {
            if (done()) return
            screen.advance(50)
        }
        throw AssertionError("waited for $what on ${route()}; on screen: ${screen.texts()}")
    }

    fun waitFor(text: String) = until("\"$text\"") { screen.has(text) }

    fun route() = activity.navController?.currentDestination?.route

    fun arg(name: String) = nav.currentBackStackEntry?.arguments?.get(name)

    /** Replaces the text of the [index]th text field on screen. */
    fun setField(index: Int, text: String) {
        // The index counts text fields in semantics order, which is why callers settle navigation
        // first.
        val field = screen.nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }[index]
        // SetText replaces the whole text; it does not append.
        field.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        screen.advance(300)
    }

    fun tap(text: String) {
        check(screen.tap(text)) { "no \"$text\" on screen: ${screen.texts()}" }
        screen.advance(300)
    }

    /** Taps the last node labelled or described [text] (a dialog's button rather than its title). */
    fun tapLast(text: String) = tap(screen.nodes().last { node ->
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } ||
            text in node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()) &&
            !node.boundsInWindow.isEmpty
    })

    /** Taps the [index]th switch on screen. */
    fun tapSwitch(index: Int) = tap(screen.nodes().filter { SemanticsProperties.ToggleableState in it.config }[index])

    private fun tap(node: SemanticsNode) {
        activity.composeScene!!.tap(node.boundsInWindow.center)
        screen.advance(300)
    }

    /** An Xtream playlist "p1" with a small catalogue, loaded into the content store as the dashboard does. */
    fun seedCatalogue(): Playlist = runBlocking {
        val playlist = Playlist("p1", "Casa", PlaylistKind.XTREAM)
        app.playlistRepository.add(playlist)
        val live = listOf("Globo News", "Canal Globo", "Globo", "Record", "Globoplay 2", "Globoplay 1")
        app.playlistContentStore.replaceLocalRows(
            "p1",
            listOf(CategoryEntity("1", "Notícias", "live", "p1"), CategoryEntity("2", "Cinema", "vod", "p1"), CategoryEntity("3", "Drama", "series", "p1")),
            live.mapIndexed { i, name -> LiveStreamEntity(i + 1, name, categoryId = "1", playlistId = "p1") },
            listOf(VodStreamEntity(10, "O Globo de Ouro", categoryId = "2", playlistId = "p1"), VodStreamEntity(11, "Matrix", categoryId = "2", playlistId = "p1")),
            listOf(SeriesEntity(20, "Globo Repórter", categoryId = "3", playlistId = "p1"), SeriesEntity(21, "Friends", categoryId = "3", playlistId = "p1")),
        )
        // Loads after the rows are written, so the store shows the new rows.
        app.playlistContentStore.loadPlaylistSuspending(playlist)
        screen.advance(300)
        playlist
    }
}

/** A phone screen tall enough to show a whole settings page. */
const val TALL = "w360dp-h1400dp-xhdpi"

/** A saved Xtream playlist "p1" on [server] with the sample panel's account. */
fun savedPlaylist(server: String, filterAdult: Boolean = false): Playlist =
    Playlist("p1", "Demo", PlaylistKind.XTREAM, server, "demo", "demo", filterAdultContent = filterAdult)
        .also { runBlocking { (RuntimeEnvironment.getApplication() as CyviLixApp).playlistRepository.add(it) } }

/** Starts the panel stand-in, saves playlist "p1" on it, syncs its sample catalogue and loads it. */
fun syncedPanel(): XtreamPanelServer = XtreamPanelServer.start(0, File(XtreamPanelServer.SAMPLE_CATALOG)).also {
    val playlist = savedPlaylist(it.address)
    val store = (RuntimeEnvironment.getApplication() as CyviLixApp).playlistContentStore
    runBlocking {
        // The sync comes before the load, so the loaded content includes what was synced.
        store.syncFromNetworkReplacingLocal(playlist) {}
        store.loadPlaylistSuspending(playlist)
    }
}
