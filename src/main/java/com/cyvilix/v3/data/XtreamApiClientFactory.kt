/*
 * Singleton usable as a (Playlist) -> XtreamApiClient function that builds a new client on every
 * call.
 */
package com.cyvilix.v3.data

import com.cyvilix.v3.model.Playlist
import com.cyvilix.v3.networking.XtreamApiClient

internal object XtreamApiClientFactory : (Playlist) -> XtreamApiClient {
    override fun invoke(playlist: Playlist): XtreamApiClient = XtreamApiClient(playlist)
}
