package com.cyvilix.v3.ui.playlist

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import com.cyvilix.v3.CyviLixApp
import com.cyvilix.v3.data.PlaylistRepository
import com.cyvilix.v3.model.Playlist
import com.cyvilix.v3.model.PlaylistKind
import com.cyvilix.v3.networking.M3UFetcher
import com.cyvilix.v3.networking.M3UParser
import com.cyvilix.v3.networking.M3UServerException
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Reads the playlist from the picked file or downloads it from [source], parses it and saves the
 * playlist with its channels, reporting each step through [importStatus]. Any failure puts its
 * message in [errorMessage] and saves nothing; on success [onSaved] gets the playlist id.
 */
internal fun savePlaylist(
    isValid: Boolean,
    focusManager: FocusManager,
    hasLocalFile: Boolean,
    msgReadingFile: String,
    msgConnecting: String,
    scope: CoroutineScope,
    isSaving: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    importStatus: MutableState<String?>,
    context: Context,
    msgParsing: String,
    repository: PlaylistRepository,
    msgSavingFmt: String,
    app: CyviLixApp,
    onSaved: (String) -> Unit,
    msgInvalidUrl: String,
    msgNetworkErrorFmt: String,
    msgServerErrorFmt: String,
    msgFileReadFailed: String,
    msgEmpty: String,
    msgNoChannels: String,
    localFileUri: MutableState<Uri?>,
    source: MutableState<String>,
    editing: MutableState<Playlist?>,
    name: MutableState<String>,
) {
    // A save already running keeps the form; the Done key and the Save action can both arrive.
    if (!isValid || isSaving.value) return
    focusManager.clearFocus()
    errorMessage.value = null
    // Form values are captured before launching, so edits made while saving do not change what is
    // saved.
    val fileUri = localFileUri.value
    val url = source.value.trim()
    // Set before the launch, so a second call arriving straight after returns at the guard.
    isSaving.value = true
    importStatus.value = if (hasLocalFile) msgReadingFile else msgConnecting
    scope.launch {
        try {
            // A local file flag with a null uri falls through to the URL path.
            val text = if (hasLocalFile && fileUri != null) {
                try {
                    // A null stream becomes an IOException, and every failure here shows the same
                    // file-read message.
                    withContext(Dispatchers.IO) {
                        context.contentResolver.openInputStream(fileUri)?.use { it.readBytes().decodeToString() }
                    } ?: throw IOException("no stream for $fileUri")
                } catch (e: Exception) {
                    errorMessage.value = msgFileReadFailed
                    return@launch
                }
            } else {
                // Only http and https URLs parse; anything else gets the invalid URL message.
                val httpUrl = url.toHttpUrlOrNull()
                if (httpUrl == null) {
                    errorMessage.value = msgInvalidUrl
                    return@launch
                }
                try {
                    M3UFetcher.fetch(httpUrl)
                } catch (e: M3UServerException) {
                    // The exception's code fills the server-error format.
                    errorMessage.value = msgServerErrorFmt.format(e.code)
                    return@launch
                } catch (e: IOException) {
                    errorMessage.value = msgNetworkErrorFmt.format(e.message.orEmpty())
                    return@launch
                }
            }
            // Whitespace-only content counts as empty.
            if (text.isBlank()) {
                errorMessage.value = msgEmpty
                return@launch
            }

            importStatus.value = msgParsing
            // Parsing runs on the Default dispatcher, off the main thread.
            val parsed = withContext(Dispatchers.Default) { M3UParser.parse(text) }
            if (parsed.channels.isEmpty()) {
                errorMessage.value = msgNoChannels
                return@launch
            }

            // For example, 250 parsed channels fill the format with 250.
            importStatus.value = msgSavingFmt.format(parsed.channels.size)
            // An edit keeps the playlist's id and settings; a new playlist is added first so the
            // importer can update it together with its channels.
            val existing = editing.value
            // The url is the source kept for editing; the importer clears it for a file.
            val playlist = existing?.copy(name = name.value.trim(), serverUrl = url)
                ?: Playlist(UUID.randomUUID().toString(), name.value.trim(), PlaylistKind.M3U, serverUrl = url)
                    .also { repository.add(it) }
            app.m3uImporter.replace(playlist, parsed.channels, parsed.epgUrl, clearServerUrl = hasLocalFile)
            // onSaved runs before the finally block resets the saving flag and status.
            onSaved(playlist.id)
        } finally {
            // Runs after every early return@launch and after exceptions, so the form is never left
            // locked.
            isSaving.value = false
            importStatus.value = null
        }
    }
}
