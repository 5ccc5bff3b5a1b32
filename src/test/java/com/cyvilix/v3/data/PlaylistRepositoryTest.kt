/*
 * Checks PlaylistRepository's credential handling against Room. add stores the server URL,
 * username and password encrypted through AccountCredentialCipher, and find and observeAll decrypt
 * them back into an equal Playlist. A row inserted through the DAO directly stands for plaintext
 * legacy data, which migrateLegacyCredentials encrypts.
 */
package com.cyvilix.v3.data

import androidx.room.Room
import com.cyvilix.v3.data.local.AppDatabase
import com.cyvilix.v3.model.Playlist
import com.cyvilix.v3.model.PlaylistKind
import com.cyvilix.v3.security.AccountCredentialCipher
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlaylistRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = Room.databaseBuilder(app, AppDatabase::class.java, "test.db").build()
    private val cipher = AccountCredentialCipher(app)
    private val repo = PlaylistRepository(db.playlistDao(), cipher)
    private val playlist = Playlist("p1", "Casa", PlaylistKind.XTREAM, "http://127.0.0.1:8080", "ana", "s3cret")

    @After fun close() = db.close()

    @Test
    fun savedCredentialsAreEncryptedAtRestAndReadBackDecrypted() = runBlocking {
        repo.add(playlist)
        // The raw row comes from the DAO, bypassing the repository's decryption.
        val row = db.playlistDao().findById("p1")!!
        listOf(row.serverUrl, row.username, row.password).forEach { assertTrue(it, cipher.isEncrypted(it)) }
        assertEquals(playlist, repo.find("p1"))
        assertEquals(listOf(playlist), repo.observeAll().first())
    }

    @Test
    fun legacyPlaintextRowIsMigratedOnce() = runBlocking {
        db.playlistDao().insert(playlist)
        // The first run encrypts the one plaintext row and returns 1; the second returns 0, so
        // rows already encrypted are not counted or encrypted again.
        assertEquals(1, repo.migrateLegacyCredentials())
        assertEquals(0, repo.migrateLegacyCredentials())
        assertTrue(cipher.isEncrypted(db.playlistDao().findById("p1")!!.password))
        assertEquals(playlist, repo.find("p1"))
    }
}
