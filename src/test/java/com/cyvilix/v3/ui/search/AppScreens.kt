package com.cyvilix.v3.ui.search

import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.cyvilix.v3.CyviLixApp
import com.cyvilix.v3.DeviceScreen
import com.cyvilix.v3.MainActivity
import com.cyvilix.v3.data.local.CategoryEntity
import com.cyvilix.v3.data.local.LiveStreamEntity
import com.cyvilix.v3.data.local.SeriesEntity
import com.cyvilix.v3.data.local.VodStreamEntity
import com.cyvilix.v3.data.replaceLocalRows
import com.cyvilix.v3.model.Playlist
import com.cyvilix.v3.model.PlaylistKind
import com.cyvilix.v3.ui.AppNavigation
import com.cyvilix.v3.ui.LocalPlaylistContentStore
import com.cyvilix.v3.ui.design.IzTheme
import com.cyvilix.v3.ui.localFavoriteRepository
import com.cyvilix.v3.ui.localPlaylistRepository
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** MainActivity with the app's locals around [content] (its navigation by default), driven as on the device. */
class AppScreens(content: (@Composable () -> Unit)? = null) {
    val app = RuntimeEnvironment.getApplication() as CyviLixApp
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val screen = DeviceScreen(activity)
    lateinit var nav: NavHostController

    init {
        activity.setContent {
            CompositionLocalProvider(
                LocalPlaylistContentStore provides app.playlistContentStore,
                localPlaylistRepository provides app.playlistRepository,
                localFavoriteRepository provides app.favoriteRepository,
            ) {
                IzTheme {
                    if (content != null) content() else {
                        nav = rememberNavController()
                        AppNavigation(nav, app.playlistRepository, app.lastPlaylistStore)
                    }
                }
            }
        }
        screen.advance(300)
        // The navigation starts at the splash, which moves on by itself.
        if (content == null) repeat(200) { if (nav.currentDestination?.route == "splash") screen.advance(50) }
    }

    fun open(route: String) {
        nav.navigate(route)
        // Past NavHost's cross-fade, so the screen being left no longer holds text fields.
        screen.advance(1000)
    }

    fun waitFor(text: String) {
        repeat(200) {
            if (screen.has(text)) return
            screen.advance(50)
        }
        throw AssertionError("no \"$text\" on screen: ${screen.texts()}")
    }

    fun tap(text: String) {
        check(screen.tap(text)) { "no \"$text\" on screen: ${screen.texts()}" }
        screen.advance(300)
    }

    /** Sets the text of the first text field on screen. */
    fun type(text: String) {
        val field = screen.nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
        field.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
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
        app.playlistContentStore.loadPlaylistSuspending(playlist)
        screen.advance(300)
        playlist
    }
}
