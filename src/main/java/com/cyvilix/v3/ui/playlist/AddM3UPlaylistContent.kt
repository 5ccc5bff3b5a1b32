/*
 * Renders the form for adding an M3U playlist from either a remote URL or a local file, packaged
 * as a callable object whose state is all owned by the caller. The name, URL, error, status,
 * saving and file holders are MutableState objects, so edits made here show up in the caller's
 * recomposition. In contrast, hasLocalFile and isValid are plain values fixed when the object is
 * built, so the caller must rebuild it before changes to them take effect. Pressing Done on the
 * URL keyboard passes every dependency to savePlaylist, and the file picker launcher is started
 * from the button shown when no file is chosen.
 */
package com.cyvilix.v3.ui.playlist

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.cyvilix.v3.CyviLixApp
import com.cyvilix.v3.data.PlaylistRepository
import com.cyvilix.v3.model.Playlist
import com.cyvilix.v3.ui.components.SectionHeader
import kotlinx.coroutines.CoroutineScope

/**
 * Bundles the form's many inputs into one value so the screen can build the content once per
 * recomposition and then call it with the scaffold padding.
 */
class AddM3UPlaylistContent(
    private val name: MutableState<String>,
    private val hasLocalFile: Boolean,
    private val isValid: Boolean,
    private val focusManager: FocusManager,
    private val msgReadingFile: String,
    private val msgConnecting: String,
    private val scope: CoroutineScope,
    private val context: Context,
    private val url: MutableState<String>,
    private val msgParsing: String,
    private val editing: MutableState<Playlist?>,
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
    private val filePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val isSaving: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val importStatus: MutableState<String?>,
    private val localFileUri: MutableState<Uri?>,
    private val localFileName: MutableState<String?>,
) {
    /**
     * Because invoke is an operator, an instance is called like a composable function, for example
     * content(innerPadding), inside the caller's composition.
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // Modifier order matters here: the scaffold padding is applied outside the scroll, while
        // the 16dp by 8dp padding sits inside it and scrolls with the fields, so the form can
        // scroll on short screens.
        Column(
            modifier            = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionHeader("Playlist Info")
            // The name field sets ImeAction.Next but no keyboardActions, so the keyboard's default
            // Next focus handling moves the cursor on toward the URL field.
            OutlinedTextField(
                value           = name.value,
                onValueChange   = { name.value = it },
                modifier        = Modifier.fillMaxWidth(),
                label           = { Text("Playlist Name") },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Words,
                    imeAction      = ImeAction.Next,
                ),
                singleLine      = true,
            )

            Spacer(Modifier.height(4.dp))
            // Below this header, the URL field is disabled whenever hasLocalFile is true. Its Done
            // key is the only save trigger in this form. It hands url to savePlaylist as the
            // source along with localFileUri, and savePlaylist chooses between the two.
            SectionHeader("Source")

            // ── M3U8 URL ──────────────────────────────────────────────────────
            OutlinedTextField(
                value           = url.value,
                onValueChange   = { url.value = it },
                modifier        = Modifier.fillMaxWidth(),
                enabled         = !hasLocalFile,
                label           = { Text("M3U8 URL") },
                placeholder     = { Text("https://example.com/playlist.m3u8") },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Uri,
                    imeAction    = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = {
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
                }),
                singleLine      = true,
            )

            // Visually splits the two alternative sources, URL above and local file below.
            OrDivider()

            // ── Local file picker ─────────────────────────────────────────────
            if (hasLocalFile) {
                // hasLocalFile is a separate snapshot from the localFileName holder, so the name
                // can still be null here; in that case the card shows an empty string instead of
                // failing.
                val fileName = localFileName.value ?: ""
                // Clearing resets both the name and URI holders together so they never disagree.
                // The URL field becomes editable again only after the caller rebuilds this object
                // with hasLocalFile false.
                SelectedFileCard(
                    fileName = fileName,
                    onClear = {
                        localFileName.value = null
                        localFileUri.value  = null
                    },
                )
            } else {
                OutlinedButton(
                    onClick  = { filePicker.launch(arrayOf("*/*")) },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // contentDescription is null because the button's Text already describes the
                    // action to accessibility services.
                    Icon(Icons.Outlined.FolderOpen, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text("Choose .m3u / .m3u8 File")
                }
            }

            // ── Inline error display ──────────────────────────────────────────
            val errorText = errorMessage.value
            // Reading errorMessage.value into a local val once lets Kotlin smart-cast it to
            // non-null for the Text below, which it cannot do on a mutable property.
            if (errorText != null) {
                // The error box uses the errorContainer and onErrorContainer colour pair so the
                // text keeps the theme's intended contrast in both light and dark schemes.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape    = RoundedCornerShape(12.dp),
                    color    = MaterialTheme.colorScheme.errorContainer,
                ) {
                    Text(
                        text     = errorText,
                        modifier = Modifier.padding(12.dp),
                        color    = MaterialTheme.colorScheme.onErrorContainer,
                        style    = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // A static hint that stays visible below any error, repeating the rule enforced above
            // that a chosen file disables the URL field.
            Text(
                text     = "Enter a remote URL or pick a local playlist file. Choosing a file disables the URL field.",
                modifier = Modifier.padding(start = 4.dp),
                color    = MaterialTheme.colorScheme.onSurfaceVariant,
                style    = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
