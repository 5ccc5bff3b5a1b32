/*
 * Binds one channel to a favorite store, so invoking it flips that channel's favorite state.
 */
package com.cyvilix.v3.ui.dashboard

import com.cyvilix.v3.data.M3uFavoriteStore
import com.cyvilix.v3.data.local.M3uChannelEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ItemToggleFavoriteAction(
    private val scope: CoroutineScope,
    private val favorites: M3uFavoriteStore,
    private val channel: M3uChannelEntity,
) : () -> Unit {
    override fun invoke() {
        // The toggle runs in a new coroutine on the given scope, so invoke returns at once.
        scope.launch { favorites.toggle(channel) }
    }
}
