package com.cyvilix.v3.ui.dashboard

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.cyvilix.v3.data.local.CategoryEntity
import com.cyvilix.v3.data.local.LiveStreamWithCategory
import com.cyvilix.v3.ui.zapping.ZappingBody

/**
 * Live tab on wide screens: the zapping body over the chosen category, the first one until the
 * user picks another, with the category drawer and the in-body fullscreen preview.
 */
@Composable
fun LiveTabBody(
    playlistId: String,
    categories: List<CategoryEntity>,
    byCategory: Map<String, List<LiveStreamWithCategory>>,
    selectedCategoryId: String?,
    onPickPlaylist: () -> Unit,
    onZapCategoryChange: (String?) -> Unit,
    onPlayChannel: (Int) -> Unit,
    isFullscreen: Boolean,
    onFullscreenChange: (Boolean) -> Unit,
) {
    // An id that is null or not among categories falls back to the first category. With no
    // categories at all, the body gets an empty label and no channels.
    val category = categories.firstOrNull { it.id == selectedCategoryId } ?: categories.firstOrNull()
    // The resolved id is passed as selectedCategoryId, so the drawer marks the fallback category
    // too. The counts are recomputed only when byCategory changes.
    ZappingBody(
        playlistId = playlistId,
        categoryLabel = category?.name.orEmpty(),
        channels = category?.let { byCategory[it.id] }.orEmpty(),
        onOpenFullscreen = onPlayChannel,
        isFullscreen = isFullscreen,
        onFullscreenToggle = onFullscreenChange,
        onPickCategory = onPickPlaylist,
        categories = remember(categories) { categories.map { it.id to it.name } },
        categoryCounts = remember(byCategory) { byCategory.mapValues { it.value.size } },
        selectedCategoryId = category?.id,
        onSelectCategory = onZapCategoryChange,
    )
}
