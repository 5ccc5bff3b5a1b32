/*
 * Draws the dashboard's top bar in one of two forms chosen by isMobile, and hides both while the
 * live player is fullscreen. On desktop, a TopAppBar takes its title from the current pager page
 * and offers back and search, plus picker, favorites and refresh actions on pages below 3. None of
 * these actions navigates by itself: they write pickerType, pass the page's tab type to
 * onOpenFavorites, or launch store.refresh on the caller's scope.
 */
package com.cyvilix.v3.ui.dashboard

import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.PlaylistPlay
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import com.cyvilix.v3.R
import com.cyvilix.v3.data.PlaylistContentStore
import com.cyvilix.v3.model.Playlist
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Black mobile top surface or desktop [TopAppBar]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PlaylistDashboardAppBars(
    isMobile: Boolean,
    pagerState: PagerState,
    livePlayerFullscreen: MutableState<Boolean>,
    onOpenSearch: () -> Unit,
    onOpenProfiles: () -> Unit,
    onBack: () -> Unit,
    onOpenFavorites: (String) -> Unit,
    playlist: MutableState<Playlist?>,
    scope: CoroutineScope,
    store: PlaylistContentStore,
    pickerType: MutableState<String?>,
    isLoading: State<Boolean>,
) {
    // The mobile surface gets only the search and profile callbacks, so it shows no back, picker,
    // favorites or refresh controls.
    if (isMobile && !livePlayerFullscreen.value) {
        Surface(color = Color.Black) {
            MobileTopContent(
                onOpenSearch,
                onOpenProfiles,
            )
        }
    }
    // This condition and the mobile one differ on isMobile, so at most one bar is drawn; the
    // desktop bar also disappears on pages 0 and 5.
    if (!livePlayerFullscreen.value &&
        !isMobile &&
        pagerState.currentPage != 5 &&
        pagerState.currentPage != 0
    ) {
        // getOrNull returns null for a page past the end of TAB_TITLE_IDS, and the title then
        // falls back to the playlists string instead of throwing.
        TopAppBar(
            title = {
                Text(
                    TAB_TITLE_IDS.getOrNull(pagerState.currentPage)?.let { stringResource(it) }
                        ?: stringResource(R.string.screen_playlists),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            },
            navigationIcon = {
                IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "") }
            },
            actions = {
                IconButton(onOpenSearch) { Icon(Icons.Default.Search, "") }
                if (pagerState.currentPage < 3) {
                    // Page 0 is already excluded above, so only pages 1 and 2 reach here; tabType
                    // is computed once and captured by both the picker and favorites lambdas.
                    val tabType = tabTypeFor(pagerState.currentPage)
                    // The only effect is writing pickerType; whatever observes that state decides
                    // what to show.
                    IconButton({ pickerType.value = tabType }) {
                        Icon(Icons.Default.PlaylistPlay, "")
                    }
                    IconButton({ onOpenFavorites(tabType) }) { Icon(Icons.Default.Favorite, "") }
                    // Disabled while loading or with no playlist, so this button cannot start a
                    // refresh during a load; onClick still null-checks because it reads the
                    // playlist at click time.
                    IconButton(
                        enabled = playlist.value != null && !isLoading.value,
                        onClick = {
                            playlist.value?.let { pl ->
                                scope.launch {
                                    // Sync runs before reload so the reload reads the rows the
                                    // sync just replaced; both share one coroutine, keeping that
                                    // order, with the steps shown as the loading message.
                                    store.refresh(pl)
                                }
                            }
                        },
                    ) {
                        Icon(Icons.Default.Refresh, stringResource(R.string.common_refresh))
                    }
                }
            },
        )
    }
}
