/*
 * Shows an account screen for one playlist and keeps that account's viewer profiles in shared
 * preferences, as one JSON string per playlist id. The profile state is loaded once per playlist.
 * The active profile's avatar and genres are copied into two states that the grids edit. A
 * launched effect writes changes to those states back into the active profile and saves them.
 * Selecting or creating a profile goes through one callback, which sets the active id, loads that
 * profile's values into the grid states and saves. loadProfiles and saveProfiles read and write
 * the preference string in the same JSON shape.
 */
package com.cyvilix.v3.ui.profile

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyvilix.v3.R
import com.cyvilix.v3.data.AppProfile
import com.cyvilix.v3.data.ProfileState
import com.cyvilix.v3.model.Playlist
import com.cyvilix.v3.ui.design.tokens.IzColor
import com.cyvilix.v3.ui.design.tokens.IzSpacing
import com.cyvilix.v3.ui.design.tokens.IzType
import org.json.JSONArray
import org.json.JSONObject

/**
 * The account of [playlist]: its server and user, editing it in the Xtream form, the settings, and
 * the viewer profiles of this account (choose one, its avatar and up to six favourite genres).
 */
@Composable
fun MobileAccountScreen(
    playlist: Playlist,
    appVersion: String,
    onBack: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenXtream: () -> Unit,
) {
    val context = LocalContext.current
    BackHandler(onBack = onBack)
    // Keyed by playlist id, so opening another account reloads from preferences. Otherwise the
    // screen works on this in-memory copy.
    val profileState = remember(playlist.id) { mutableStateOf(loadProfiles(context, playlist)) }
    // Falls back to the first profile when the active id matches none. first() throws on an empty
    // list.
    val active = profileState.value.activeProfile ?: profileState.value.profiles.first()
    // One avatar and one genre state for the screen: the grid cells keep the state they were
    // composed with, so choosing another profile writes its values into these.
    val avatarState = remember(playlist.id) { mutableIntStateOf(active.avatar) }
    val genresState = remember(playlist.id) { mutableStateOf(active.genres) }
    // The grids write the avatar and genres of the active profile; each change is saved at once.
    LaunchedEffect(avatarState.intValue, genresState.value) {
        // Rebuilds the list with only the active profile's avatar and genres replaced. For
        // example, picking avatar 3 while profile "2" is active changes only that entry.
        val state = profileState.value
        val updated = state.copy(profiles = state.profiles.map {
            if (it.id == state.activeProfileId) it.copy(avatar = avatarState.intValue, genres = genresState.value) else it
        })
        // The write is skipped when nothing changed. That happens on the first run, when the
        // states still hold the active profile's own values, and after onSelect, which has already
        // saved.
        if (updated != state) {
            profileState.value = updated
            saveProfiles(context, updated)
        }
    }
    // Remembered per playlist so each profile cell's remembered click keeps a working callback. It
    // reads profileState when called, not when remembered.
    val onSelect = remember(playlist.id) {
        { profile: AppProfile ->
            val state = profileState.value
            // A profile not saved yet (a new one) is added.
            val saved = state.profiles.firstOrNull { it.id == profile.id }
            // A known profile keeps its saved avatar and genres. A new one brings its own values;
            // from the new-profile action these are AppProfile's defaults.
            val chosen = saved ?: profile
            profileState.value = state.copy(
                profiles = if (saved == null) state.profiles + profile else state.profiles,
                activeProfileId = profile.id,
            )
            // Set after the active id changes, so the effect these trigger writes into the newly
            // active profile, not the previous one.
            avatarState.intValue = chosen.avatar
            genresState.value = chosen.genres
            // Saved here directly because the effect finds nothing changed and skips the write.
            saveProfiles(context, profileState.value)
        }
    }
    Column(
        Modifier.fillMaxSize().background(IzColor.background).verticalScroll(rememberScrollState())
            .padding(IzSpacing.md),
        verticalArrangement = Arrangement.spacedBy(IzSpacing.xs),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.common_back), tint = IzColor.textPrimary)
            }
            Text("Minha conta", style = IzType.subtitle, color = IzColor.textPrimary)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(IzSpacing.sm)) {
            ProfileAvatar(avatarState.intValue, false, 64)
            Column {
                Text(playlist.name, style = IzType.category, color = IzColor.textPrimary)
                Text(active.name, style = IzType.description, color = IzColor.textSecondary)
            }
        }
        AccountLine(stringResource(R.string.settings_server), playlist.serverUrl)
        AccountLine(stringResource(R.string.settings_user), playlist.username)
        AccountLine(stringResource(R.string.settings_version), appVersion)
        IzAction(stringResource(R.string.common_edit), Icons.Default.Edit, primary = true, modifier = Modifier.fillMaxWidth(), onClick = onOpenXtream)
        IzAction("Configurações", Icons.Default.Settings, primary = false, modifier = Modifier.fillMaxWidth(), onClick = onOpenSettings)

        SectionTitle("Perfis", "Escolha quem está assistindo.")
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(IzSpacing.sm)) {
            // Each cell's click is remembered per profile value, so after a profile's avatar
            // changes its cell gets a new click holding the updated profile.
            profileState.value.profiles.forEach { profile ->
                Column(
                    Modifier.clickable(onClick = remember(profile) { ProfileSelectClick(onSelect, profile) }),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    ProfileAvatar(profile.avatar, profile.id == active.id, 56)
                    Text(profile.name, style = IzType.caption, color = IzColor.textPrimary)
                }
            }
        }
        IzAction("Novo perfil", Icons.Default.Add, primary = false, modifier = Modifier.fillMaxWidth()) {
            val profiles = profileState.value.profiles
            // The new id is one more than the largest numeric id, with non-numeric ids counting as
            // 0. The name uses the profile count. For example, with ids "1" and "3" the new
            // profile is "4", named "Perfil 3".
            onSelect(AppProfile("${(profiles.maxOfOrNull { it.id.toIntOrNull() ?: 0 } ?: 0) + 1}", "Perfil ${profiles.size + 1}"))
        }

        SectionTitle("Avatar", "Escolha o avatar do perfil.")
        // Avatars are the indices of AVATAR_COLORS, so a profile stores its avatar as an index and
        // the grid uses that index as the key.
        val avatars: List<Any?> = AVATAR_COLORS.indices.toList()
        // The grid has a fixed height and scrolling turned off because it sits inside the column's
        // vertical scroll, where a lazy grid cannot be given unbounded height.
        LazyVerticalGrid(GridCells.Fixed(4), Modifier.fillMaxWidth().height(130.dp), userScrollEnabled = false) {
            items(
                count = avatars.size,
                key = AvatarGridKey({ it!! }, avatars),
                contentType = AvatarGridContentType(AvatarGridNullContentType, avatars),
            ) { AvatarGridItem(avatars, avatarState)(this, it) }
        }

        SectionTitle("Gêneros favoritos", "Escolha até 6 gêneros.")
        LazyVerticalGrid(
            GridCells.Fixed(3),
            Modifier.fillMaxWidth().height(200.dp),
            horizontalArrangement = Arrangement.spacedBy(IzSpacing.xs),
            verticalArrangement = Arrangement.spacedBy(IzSpacing.xs),
            userScrollEnabled = false,
        ) {
            // Genre names serve as the item keys, and lazy keys must be unique, so GENRES must not
            // repeat a name. genresState is handed to every cell.
            items(
                count = GENRES.size,
                key = GenreGridKey({ it!! }, GENRES),
                contentType = GenreGridContentType(GenreGridNullContentType, GENRES),
            ) { GenreGridItem(GENRES, genresState)(this, it) }
        }
    }
}

@Composable
private fun AccountLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, Modifier.weight(1f), style = IzType.body, color = IzColor.textSecondary)
        Text(value, style = IzType.body, color = IzColor.textPrimary)
    }
}

private val GENRES: List<Any?> = listOf(
    "Ação", "Aventura", "Animação", "Comédia", "Documentário", "Drama",
    "Esportes", "Ficção", "Infantil", "Romance", "Suspense", "Terror",
)

/**
 * One preference file holds every account. Each playlist id is a key whose value is that account's
 * profile JSON.
 */
private const val PROFILE_PREFS = "profiles"

/** The saved profiles of [playlist]'s account; an account starts with one profile named after its user. */
internal fun loadProfiles(context: Context, playlist: Playlist): ProfileState {
    // A missing key gives the single default profile. A string that is not a JSON object makes the
    // JSONObject constructor throw.
    val saved = context.getSharedPreferences(PROFILE_PREFS, Context.MODE_PRIVATE).getString(playlist.id, null)
        ?.let(::JSONObject)
    // The default profile has id "1" and is named after the playlist's user, or after the playlist
    // when the user is blank.
    val profiles = saved?.getJSONArray("profiles")?.let { array ->
        (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            val genres = o.getJSONArray("genres")
            // Each stored profile must have id, name, avatar and genres, because these getters
            // throw JSONException when a key is missing. saveProfiles writes all four.
            AppProfile(o.getString("id"), o.getString("name"), o.getInt("avatar"), (0 until genres.length()).map(genres::getString).toSet())
        }
    } ?: listOf(AppProfile("1", playlist.username.ifBlank { playlist.name }))
    // Without a saved object, the first profile becomes the active one.
    return ProfileState(playlist.id, profiles, saved?.getString("active") ?: profiles.first().id)
}

private fun saveProfiles(context: Context, state: ProfileState) {
    // Genres are written as a JSON array built from the profile's set. Reading them back produces
    // a set again.
    val profiles = JSONArray(state.profiles.map {
        JSONObject().put("id", it.id).put("name", it.name).put("avatar", it.avatar).put("genres", JSONArray(it.genres.toList()))
    })
    val json = JSONObject().put("profiles", profiles).put("active", state.activeProfileId)
    // apply() writes in the background. The in-memory state is already updated, so the screen does
    // not wait for the write.
    context.getSharedPreferences(PROFILE_PREFS, Context.MODE_PRIVATE).edit().putString(state.playlistId, json.toString()).apply()
}
