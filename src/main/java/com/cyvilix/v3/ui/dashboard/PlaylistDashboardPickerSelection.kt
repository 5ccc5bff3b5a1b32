/*
 * Closes the category picker and acts on the chosen category; run must be called from a coroutine
 * because hiding the sheet suspends until the hide finishes.
 */
package com.cyvilix.v3.ui.dashboard

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

/**
 * Hides the category picker sheet, closes the picker and opens the chosen category
 * for the picker's content type.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal class PlaylistDashboardPickerSelection(
    private val pickerSheetState: SheetState,
    private val activePickerType: String?,
    private val categoryId: String,
    private val onOpenVodCategory: (String) -> Unit,
    private val onOpenSeriesCategory: (String) -> Unit,
    private val pickerTypeState: MutableState<String?>,
    private val liveZapCategoryIdState: MutableState<String?>,
) {
    private var pickerType by pickerTypeState
    private var liveZapCategoryId by liveZapCategoryIdState

    suspend fun run() {
        pickerSheetState.hide()
        // The picker type is cleared only after hide returns. The switch below uses
        // activePickerType, captured at construction, because the state is now null. "vod" and
        // "series" navigate, "live" sets the zap category, and any other value, null included,
        // only closes the picker.
        pickerType = null
        when (activePickerType) {
            "vod" -> onOpenVodCategory(categoryId)
            "series" -> onOpenSeriesCategory(categoryId)
            "live" -> liveZapCategoryId = categoryId
        }
    }
}
