/*
 * Drives the Xtream account form under Robolectric against a local XtreamPanelServer that serves
 * the sample catalogue, with a real Room database, credential cipher, repository and content
 * store. JUnit builds a new instance for each test, so each test gets its own server and database,
 * and close stops and closes them afterwards. showScreen hosts the screen with those objects
 * supplied as composition locals and collects every id passed to onFinish. addAccount fills the
 * form, saves and waits for either a finish or the auth error. The tests then read the stored row,
 * the repository and the catalogue directly instead of the screen.
 */
package com.cyvilix.v3.ui.playlist

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.room.Room
import com.cyvilix.v3.R
import com.cyvilix.v3.data.PlaylistContentStore
import com.cyvilix.v3.data.PlaylistRepository
import com.cyvilix.v3.data.local.AppDatabase
import com.cyvilix.v3.model.Playlist
import com.cyvilix.v3.model.PlaylistKind
import com.cyvilix.v3.security.AccountCredentialCipher
import com.cyvilix.v3.ui.LocalPlaylistContentStore
import com.cyvilix.v3.ui.localPlaylistRepository
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import xtream.XtreamPanelServer

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AddXtreamPlaylistScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = Room.databaseBuilder(app, AppDatabase::class.java, "add.db").build()
    /**
     * The repository encrypts with this same cipher, so the first test can use it to check that
     * the stored password is encrypted.
     */
    private val cipher = AccountCredentialCipher(app)
    private val repository = PlaylistRepository(db.playlistDao(), cipher)
    private val store = PlaylistContentStore(app, db)
    /**
     * Port 0 lets the server pick a free port, and panel.address is what the form gets as the
     * server.
     */
    private val panel = XtreamPanelServer.start(0, File(XtreamPanelServer.SAMPLE_CATALOG))

    @After
    fun close() {
        panel.stop()
        db.close()
    }

    /**
     * The screen is hosted by runComposeUiTest rather than an activity, so the context and
     * configuration come from the application. The repository and store are the same objects the
     * assertions read afterwards. A null playlistId opens an empty form for a new account, and an
     * id opens that playlist for editing.
     */
    private fun ComposeUiTest.showScreen(playlistId: String?, finished: MutableList<String>) = setContent {
        CompositionLocalProvider(
            LocalContext provides app,
            LocalConfiguration provides app.resources.configuration,
            localPlaylistRepository provides repository,
            LocalPlaylistContentStore provides store,
        ) {
            AddXtreamPlaylistScreen(onBack = {}, onFinish = { finished += it }, playlistId = playlistId)
        }
    }

    /**
     * waitUntil throws if neither a finish nor the auth-failure text appears within 10 seconds, so
     * the caller sees the outcome only through finished and the database.
     */
    private fun addAccount(password: String, finished: MutableList<String>) = runComposeUiTest {
        showScreen(null, finished)
        val save = app.getString(R.string.common_save)
        // The user is always "demo". The first test shows the panel accepts "demo" as the password
        // and rejects "wrong".
        onNodeWithText(app.getString(R.string.settings_server)).performTextInput(panel.address)
        onNodeWithText(app.getString(R.string.settings_user)).performTextInput("demo")
        // The form refuses to save while a field is empty.
        onNodeWithText(save).assertIsNotEnabled()
        onNodeWithText(app.getString(R.string.settings_password)).performTextInput(password)
        onNodeWithText(save).performClick()
        waitUntil(timeoutMillis = 10_000) {
            finished.isNotEmpty() || onAllNodes(hasText(app.getString(R.string.add_xtream_auth_failed))).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun addingAnAccountVerifiesSavesEncryptedAndDownloadsTheCatalogue() = runBlocking {
        val finished = mutableListOf<String>()
        // A successful save reports exactly one id, and single() fails on zero or several.
        addAccount("demo", finished)
        val id = finished.single()
        val row = db.playlistDao().findById(id)!!
        // The DAO row holds the password as stored, which must be encrypted. Reading through the
        // repository gives back the plain user name.
        assertTrue(cipher.isEncrypted(row.password))
        assertEquals("demo", repository.find(id)!!.username)
        // The sample catalogue has 4 live streams, so a count of 4 shows the catalogue was
        // downloaded as part of the save.
        assertEquals(4, store.catalogStats(id).live)
    }

    @Test
    fun aWrongPasswordShowsTheAuthErrorAndSavesNothing() = runBlocking {
        val finished = mutableListOf<String>()
        addAccount("wrong", finished)
        // The wait ended on the auth-failure text, so onFinish never ran.
        assertTrue(finished.isEmpty())
        assertTrue(db.playlistDao().getAllOnce().isEmpty())
    }

    @Test
    fun editingKeepsTheIdAndName() = runBlocking {
        // Seeds a playlist named "Casa" with the stale password "old". The edit must keep its id
        // and name and change only the password.
        repository.add(Playlist("keep", "Casa", PlaylistKind.XTREAM, panel.address, "demo", "old"))
        val finished = mutableListOf<String>()
        runComposeUiTest {
            showScreen("keep", finished)
            // Waits until the stored user name is shown, so the password field is edited only
            // after the account has loaded.
            waitUntil { onAllNodes(hasText("demo")).fetchSemanticsNodes().isNotEmpty() }
            // Clearing first makes "demo" replace "old" instead of being appended to it.
            onNodeWithText(app.getString(R.string.settings_password)).performTextClearance()
            onNodeWithText(app.getString(R.string.settings_password)).performTextInput("demo")
            onNodeWithText(app.getString(R.string.common_save)).performClick()
            waitUntil(timeoutMillis = 10_000) { finished.isNotEmpty() }
        }
        assertEquals(listOf("keep"), finished)
        // There is exactly one playlist, with the id, name, server and user unchanged and only the
        // password now "demo".
        assertEquals(listOf(Playlist("keep", "Casa", PlaylistKind.XTREAM, panel.address, "demo", "demo")), repository.observeAll().first())
    }
}
