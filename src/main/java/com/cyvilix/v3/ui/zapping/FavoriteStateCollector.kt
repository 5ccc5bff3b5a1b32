/*
 * Copies each Boolean a flow emits into a shared MutableState, so the last emission wins.
 */
package com.cyvilix.v3.ui.zapping

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class FavoriteStateCollector<T>(
    private val isFavorite: MutableState<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        isFavorite.value = value
    }
}
