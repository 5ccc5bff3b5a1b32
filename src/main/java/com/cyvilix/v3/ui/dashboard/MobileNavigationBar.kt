/*
 * Shows a bottom navigation bar that is wired to a shared PagerState. Each item is highlighted
 * when the pager's current page equals its index. Tapping an item starts an animated scroll to
 * that index in the scope the caller passes in. The items appear in the order page 5, page 6, then
 * pages 0, 1 and 2, so their position in the bar does not match their page number.
 */
package com.cyvilix.v3.ui.dashboard

import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PlaylistPlay
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each tap launches a new coroutine in the given scope because animateScrollToPage is a suspend
 * call and cannot run inside the click lambda.
 */
@Composable
fun PlaylistDashboardContent.MobileNavigationBar(
    isMobile: Boolean,
    livePlayerFullscreenState: MutableState<Boolean>,
    pagerState: PagerState,
    scope: CoroutineScope,
) {
    // Nothing is emitted off mobile or while the live player is fullscreen. Because the state's
    // value is read here, the bar returns on the next recomposition after fullscreen turns off.
    if (isMobile && !livePlayerFullscreenState.value) {
        NavigationBar(containerColor = Color(0xFF090909)) {
            // One red is shared by all five items, so the selected one stands out on the
            // near-black bar.
            val mobileNavSelectedColor = Color(0xFFE52235)
            // Selection is derived from currentPage, so swiping the pager also moves the highlight
            // without extra state.
            NavigationBarItem(
                selected = pagerState.currentPage == 5,
                onClick = { scope.launch { pagerState.animateScrollToPage(5) } },
                icon = { Icon(Icons.Default.AutoAwesome, contentDescription = "Smart TV") },
                label = { Text("Smart TV", fontSize = 10.sp) },
                colors = mobileNavigationColors(selectedColor = mobileNavSelectedColor),
            )
            NavigationBarItem(
                selected = pagerState.currentPage == 6,
                onClick = { scope.launch { pagerState.animateScrollToPage(6) } },
                icon = { Icon(Icons.Default.PlaylistPlay, contentDescription = "Sync Ativa") },
                label = { Text("Sync Ativa", fontSize = 10.sp) },
                colors = mobileNavigationColors(selectedColor = mobileNavSelectedColor),
            )

            // Each Triple is destructured into page index, icon and label. The label also serves
            // as the icon's contentDescription, and maxLines = 1 keeps it on one line.
            listOf(
                Triple(0, Icons.Default.LiveTv, "Canais"),
                Triple(1, Icons.Default.Movie, "Filmes"),
                Triple(2, Icons.Default.Tv, "Séries")
            ).forEach { (index, icon, label) ->
                NavigationBarItem(
                    selected = pagerState.currentPage == index,
                    onClick = { scope.launch { pagerState.animateScrollToPage(index) } },
                    icon = { Icon(icon, contentDescription = label) },
                    label = { Text(label, fontSize = 10.sp, maxLines = 1) },
                    colors = mobileNavigationColors(selectedColor = mobileNavSelectedColor),
                )
            }
        }
    }
}
