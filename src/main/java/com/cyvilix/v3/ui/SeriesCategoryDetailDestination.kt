/*
 * Opens the series list for one category. Both the playlist id and the category id must be present
 * in the back-stack arguments, and opening a series pushes its route for the same playlist.
 */
package com.cyvilix.v3.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
internal fun AnimatedContentScope.SeriesCategoryDetailDestination(
    backStackEntry: NavBackStackEntry,
    navController: NavHostController,
) {
    val playlistId = backStackEntry.arguments?.getString("playlistId") ?: return
    val categoryId = backStackEntry.arguments?.getString("categoryId") ?: return
    val onBack = remember(navController) { { navController.popBackStack(); Unit } }
    // Keyed on navController and playlistId, so the same lambda instance survives recompositions
    // until either key changes.
    val onSeriesClick: (Int) -> Unit = remember(navController, playlistId) {
        { seriesId -> navController.navigate(Routes.series(playlistId, seriesId)) }
    }
    com.cyvilix.v3.ui.dashboard.category.SeriesCategoryDetailScreen(
        playlistId = playlistId,
        categoryId = categoryId,
        onBack = onBack,
        onOpenSeries = onSeriesClick,
    )
}
