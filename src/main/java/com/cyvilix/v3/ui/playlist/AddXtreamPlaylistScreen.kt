package com.cyvilix.v3.ui.playlist

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import com.cyvilix.v3.R
import com.cyvilix.v3.model.Playlist
import com.cyvilix.v3.model.PlaylistKind
import com.cyvilix.v3.networking.XtreamApiClient
import com.cyvilix.v3.networking.XtreamApiException
import com.cyvilix.v3.ui.LocalPlaylistContentStore
import com.cyvilix.v3.ui.design.components.IzButton
import com.cyvilix.v3.ui.design.tokens.IzColor
import com.cyvilix.v3.ui.design.tokens.IzSpacing
import com.cyvilix.v3.ui.design.tokens.IzType
import com.cyvilix.v3.ui.localPlaylistRepository
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Adds an Xtream account, or edits the one with [playlistId] (its id is kept). Saving verifies the
 * login with the panel, stores the playlist (credentials encrypted by the repository), downloads
 * the catalogue with its progress shown, then hands the id to [onFinish]. Nothing is stored when
 * the panel refuses the account or cannot be reached.
 */
@Composable
fun AddXtreamPlaylistScreen(
    onBack: () -> Unit,
    onFinish: (String) -> Unit,
    playlistId: String?,
) {
    val context = LocalContext.current
    val repository = localPlaylistRepository.current
    val store = LocalPlaylistContentStore.current
    val scope = rememberCoroutineScope()

    var editing by remember { mutableStateOf<Playlist?>(null) }
    var serverUrl by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }
    var isSaving by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<String?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Editing: the form starts from the stored account.
    LaunchedEffect(playlistId) {
        val existing = playlistId?.let { repository.find(it) } ?: return@LaunchedEffect
        editing = existing
        serverUrl = existing.serverUrl
        username = existing.username
        password = existing.password
    }

    // The form's own check: every field filled in. The panel checks the rest.
    val isValid = serverUrl.isNotBlank() && username.isNotBlank() && password.isNotBlank()

    val save: () -> Unit = save@{
        if (!isValid || isSaving) return@save
        val url = XtreamApiClient.normalizeServerUrl(serverUrl)
        val previous = editing
        val playlist = Playlist(
            id = previous?.id ?: playlistId ?: UUID.randomUUID().toString(),
            name = previous?.name ?: url.toHttpUrlOrNull()?.host ?: url,
            kind = PlaylistKind.XTREAM,
            serverUrl = url,
            username = username.trim(),
            password = password,
            filterAdultContent = previous?.filterAdultContent ?: false,
        )
        scope.launch {
            isSaving = true
            errorMessage = null
            status = context.getString(R.string.add_xtream_verifying)
            try {
                try {
                    XtreamApiClient(playlist).login()
                } catch (e: XtreamApiException) {
                    errorMessage = context.getString(e.messageRes)
                    return@launch
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    errorMessage = context.getString(R.string.add_xtream_connection_failed)
                    return@launch
                }
                try {
                    if (previous == null) repository.add(playlist) else repository.update(playlist)
                    editing = playlist
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    errorMessage = context.getString(R.string.add_xtream_save_failed)
                    return@launch
                }
                // The account is stored from here on; a failed download shows its message and a
                // new tap saves the same playlist again.
                try {
                    store.syncFromNetworkReplacingLocal(playlist) { status = it }
                    store.reloadFromDatabaseIfActive(playlist.id)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    errorMessage = e.message ?: context.getString(R.string.add_xtream_connection_failed)
                    return@launch
                }
                onFinish(playlist.id)
            } finally {
                isSaving = false
                status = null
            }
        }
    }

    Box(Modifier.fillMaxSize().background(IzColor.background)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = IzSpacing.md, vertical = IzSpacing.xs),
            verticalArrangement = Arrangement.spacedBy(IzSpacing.sm),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack, enabled = !isSaving) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = stringResource(R.string.common_back),
                        tint = IzColor.textPrimary,
                    )
                }
                Text(
                    text = editing?.name ?: "Xtream Codes",
                    style = IzType.subtitle,
                    color = IzColor.textPrimary,
                )
            }
            OutlinedTextField(
                value = serverUrl,
                onValueChange = { serverUrl = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSaving,
                label = { Text(stringResource(R.string.settings_server)) },
                placeholder = { Text("http://servidor:8080") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Next),
                singleLine = true,
            )
            OutlinedTextField(
                value = username,
                onValueChange = { username = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSaving,
                label = { Text(stringResource(R.string.settings_user)) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                singleLine = true,
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSaving,
                label = { Text(stringResource(R.string.settings_password)) },
                visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = {
                    TextButton(onClick = { showPassword = !showPassword }) {
                        Text(stringResource(if (showPassword) R.string.common_hide else R.string.common_show))
                    }
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                singleLine = true,
            )
            errorMessage?.let { Text(it, style = IzType.description, color = IzColor.error) }
            IzButton(
                text = stringResource(R.string.common_save),
                onClick = save,
                modifier = Modifier.fillMaxWidth(),
                enabled = isValid && !isSaving,
            )
        }
        // Verification and download progress, above the form while a save runs.
        if (isSaving) {
            Column(
                modifier = Modifier.fillMaxSize().background(IzColor.background.copy(alpha = 0.85f)),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator(color = IzColor.primary)
                status?.let {
                    Text(it, modifier = Modifier.padding(top = IzSpacing.md), style = IzType.body, color = IzColor.textPrimary)
                }
            }
        }
    }
}
