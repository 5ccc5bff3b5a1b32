package com.cyvilix.v3.ui.playlist

import android.content.Context
import android.net.Uri
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.res.stringResource
import com.cyvilix.v3.CyviLixApp
import com.cyvilix.v3.R
import com.cyvilix.v3.data.PlaylistRepository
import com.cyvilix.v3.model.Playlist
import kotlinx.coroutines.CoroutineScope

/**
 * The add/edit M3U form's bar: back cancels, Save imports. Save is enabled only for a valid form
 * while no save runs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AddM3UPlaylistTopBar(
    editing: MutableState<Playlist?>,
    onCancel: () -> Unit,
    isSaving: MutableState<Boolean>,
    isValid: Boolean,
    focusManager: FocusManager,
    hasLocalFile: Boolean,
    msgReadingFile: String,
    msgConnecting: String,
    scope: CoroutineScope,
    context: Context,
    url: MutableState<String>,
    msgParsing: String,
    name: MutableState<String>,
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
    errorMessage: MutableState<String?>,
    importStatus: MutableState<String?>,
    localFileUri: MutableState<Uri?>,
) {
    TopAppBar(
        title = { Text(if (editing.value != null) "Edit M3U Playlist" else "Add M3U Playlist") },
        navigationIcon = {
            IconButton(onClick = onCancel, enabled = !isSaving.value) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.common_back))
            }
        },
        actions = {
            TextButton(
                enabled = isValid && !isSaving.value,
                onClick = {
                    savePlaylist(
                        isValid = isValid,
                        focusManager = focusManager,
                        hasLocalFile = hasLocalFile,
                        msgReadingFile = msgReadingFile,
                        msgConnecting = msgConnecting,
                        scope = scope,
                        isSaving = isSaving,
                        errorMessage = errorMessage,
                        importStatus = importStatus,
                        context = context,
                        msgParsing = msgParsing,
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
                        localFileUri = localFileUri,
                        source = url,
                        editing = editing,
                        name = name,
                    )
                },
            ) { Text(stringResource(R.string.common_save)) }
        },
    )
}
