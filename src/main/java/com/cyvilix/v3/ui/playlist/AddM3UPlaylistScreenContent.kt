/*
 * Builds the add or edit screen for an M3U playlist as a Material 3 Scaffold with a top bar and a
 * body, followed by a saving overlay. Both the top bar and the body get the same MutableState
 * objects (name, url, localFileUri, isSaving, errorMessage, importStatus, editing) plus the
 * repository, app and message strings. A write to one of these states from either part shows up in
 * the other, and in the overlay, on the next recomposition. Only the body gets filePicker and
 * localFileName.
 */
package com.cyvilix.v3.ui.playlist

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import com.cyvilix.v3.CyviLixApp
import com.cyvilix.v3.data.PlaylistRepository
import com.cyvilix.v3.model.Playlist
import com.cyvilix.v3.ui.components.SavingOverlay
import kotlinx.coroutines.CoroutineScope

/**
 * Holds every input the screen needs so that invoke takes no arguments. isValid and hasLocalFile
 * are plain Booleans fixed at construction, so a changed value only takes effect through a new
 * instance. The MutableState fields are read live on each recomposition.
 */
internal class AddM3UPlaylistScreenContent(
    private val editing: MutableState<Playlist?>,
    private val onCancel: () -> Unit,
    private val isSaving: MutableState<Boolean>,
    private val isValid: Boolean,
    private val focusManager: FocusManager,
    private val hasLocalFile: Boolean,
    private val msgReadingFile: String,
    private val msgConnecting: String,
    private val scope: CoroutineScope,
    private val context: Context,
    private val url: MutableState<String>,
    private val msgParsing: String,
    private val name: MutableState<String>,
    private val repository: PlaylistRepository,
    private val msgSavingFmt: String,
    private val app: CyviLixApp,
    private val onSaved: (String) -> Unit,
    private val msgInvalidUrl: String,
    private val msgNetworkErrorFmt: String,
    private val msgServerErrorFmt: String,
    private val msgFileReadFailed: String,
    private val msgEmpty: String,
    private val msgNoChannels: String,
    private val errorMessage: MutableState<String?>,
    private val importStatus: MutableState<String?>,
    private val localFileUri: MutableState<Uri?>,
    private val filePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val localFileName: MutableState<String?>
) {

/**
 * The operator lets a caller render the screen as AddM3UPlaylistScreenContent(...)(). It emits the
 * Scaffold and then, while saving, the overlay into the caller's layout, in that order.
 */
@Composable
operator fun invoke() {

        // The body lambda gets the Scaffold's inner padding and passes it to the object built by
        // AddM3UPlaylistContent(...). Applying that padding keeps the form out from under the top
        // bar.
        Scaffold(
            topBar = {
                AddM3UPlaylistTopBar(
                    editing = editing,
                    onCancel = onCancel,
                    isSaving = isSaving,
                    isValid = isValid,
                    focusManager = focusManager,
                    hasLocalFile = hasLocalFile,
                    msgReadingFile = msgReadingFile,
                    msgConnecting = msgConnecting,
                    scope = scope,
                    context = context,
                    url = url,
                    msgParsing = msgParsing,
                    name = name,
                    repository = repository,
                    msgSavingFmt = msgSavingFmt,
                    app = app,
                    onSaved = onSaved,
                    msgInvalidUrl = msgInvalidUrl,
                    msgNetworkErrorFmt = msgNetworkErrorFmt,
                    msgServerErrorFmt = msgServerErrorFmt,
                    msgFileReadFailed = msgFileReadFailed,
                    msgEmpty = msgEmpty,
                    msgNoChannels = msgNoChannels,
                    errorMessage = errorMessage,
                    importStatus = importStatus,
                    localFileUri = localFileUri,
                )
            },
            content = { m3uPadding ->
                AddM3UPlaylistContent(
                    name = name,
                    hasLocalFile = hasLocalFile,
                    isValid = isValid,
                    focusManager = focusManager,
                    msgReadingFile = msgReadingFile,
                    msgConnecting = msgConnecting,
                    scope = scope,
                    context = context,
                    url = url,
                    msgParsing = msgParsing,
                    editing = editing,
                    repository = repository,
                    msgSavingFmt = msgSavingFmt,
                    app = app,
                    onSaved = onSaved,
                    msgInvalidUrl = msgInvalidUrl,
                    msgNetworkErrorFmt = msgNetworkErrorFmt,
                    msgServerErrorFmt = msgServerErrorFmt,
                    msgFileReadFailed = msgFileReadFailed,
                    msgEmpty = msgEmpty,
                    msgNoChannels = msgNoChannels,
                    filePicker = filePicker,
                    isSaving = isSaving,
                    errorMessage = errorMessage,
                    importStatus = importStatus,
                    localFileUri = localFileUri,
                    localFileName = localFileName,
                )(m3uPadding)
            },
        )

        // Overlay shown on top of the form while the import is running
        if (isSaving.value) {
            // isSaving.value and importStatus.value are read during composition, so any write to
            // either state recomposes this part. The overlay appears or disappears with the flag,
            // and its text follows the current status, which may be null.
            SavingOverlay(importStatus.value)
        }
    
}
}
