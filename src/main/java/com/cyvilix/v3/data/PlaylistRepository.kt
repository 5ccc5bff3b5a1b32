package com.cyvilix.v3.data

import com.cyvilix.v3.data.local.PlaylistDao
import com.cyvilix.v3.model.Playlist
import com.cyvilix.v3.security.AccountCredentialCipher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Saved playlists. Credentials are encrypted with [AccountCredentialCipher]
 * before they are written to the database and decrypted again on the way out.
 */
class PlaylistRepository(
    private val dao: PlaylistDao,
    private val cipher: AccountCredentialCipher,
) {
    fun observeAll(): Flow<List<Playlist>> =
        dao.observeAll().map { rows -> rows.map { it.decrypt() } }

    suspend fun find(id: String): Playlist? = dao.findById(id)?.decrypt()

    suspend fun add(playlist: Playlist) {
        dao.insert(playlist.encrypt())
    }

    suspend fun update(playlist: Playlist) {
        dao.update(playlist.encrypt())
    }

    suspend fun remove(id: String) {
        dao.deleteById(id)
    }

    /**
     * Encrypts any credential fields still stored in plaintext. Returns the
     * number of rows rewritten. Safe to call repeatedly — already-encrypted
     * values are skipped.
     */
    suspend fun migrateLegacyCredentials(): Int {
        // The count only covers rows that had a non-blank plaintext serverUrl, username or
        // password.
        var migrated = 0
        dao.getAllOnce().forEach { row ->
            val legacy = listOf(row.serverUrl, row.username, row.password).any {
                // Blank fields count as not legacy. A row whose only non-blank credentials are
                // already encrypted is not rewritten, so repeated runs return 0.
                it.isNotBlank() && !cipher.isEncrypted(it)
            }
            if (legacy) {
                // Every plaintext field is encrypted, m3uEpgUrl included; the cipher passes a field
                // that is already encrypted through unchanged.
                dao.update(row.encrypt())
                migrated++
            }
        }
        return migrated
    }

    /**
     * A null m3uEpgUrl stays null and is not encrypted.
     */
    private fun Playlist.encrypt() = copy(
        serverUrl = cipher.encrypt(serverUrl),
        username  = cipher.encrypt(username),
        password  = cipher.encrypt(password),
        m3uEpgUrl = m3uEpgUrl?.let(cipher::encrypt),
    )

    // Undecryptable fields degrade to blank rather than failing the flow.
    private fun Playlist.decrypt(): Playlist = try {
        copy(
            serverUrl = cipher.decrypt(serverUrl),
            username  = cipher.decrypt(username),
            password  = cipher.decrypt(password),
            m3uEpgUrl = m3uEpgUrl?.let(cipher::decrypt),
        )
    } catch (e: Exception) {
        // One failing field blanks all four fields, so the result is never half decrypted.
        copy(serverUrl = "", username = "", password = "", m3uEpgUrl = null)
    }
}
