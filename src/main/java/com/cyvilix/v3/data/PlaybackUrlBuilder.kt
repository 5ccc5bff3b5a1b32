/*
 * Builds playback URLs for the three content kinds from one playlist's server, username and
 * password. All three go through url, so the path layout is defined in a single place.
 */
package com.cyvilix.v3.data

import com.cyvilix.v3.model.Playlist
import com.cyvilix.v3.networking.XtreamApiClient

/**
 * Xtream playback URLs: {server}/{live|movie|series}/{user}/{password}/{id}.{ext}, the server
 * normalized as for the API calls.
 */
class PlaybackUrlBuilder(private val playlist: Playlist) {
    fun liveUrl(streamId: Int, ext: String): String = url("live", streamId.toString(), ext)

    fun movieUrl(streamId: Int, ext: String): String = url("movie", streamId.toString(), ext)

    fun seriesUrl(episodeId: String, ext: String): String = url("series", episodeId, ext)

    /**
     * The credentials and the id are inserted as given, without encoding. For example, liveUrl(42,
     * "ts") ends in "/live/{username}/{password}/42.ts".
     */
    private fun url(kind: String, id: String, ext: String): String =
        "${XtreamApiClient.normalizeServerUrl(playlist.serverUrl)}/$kind/${playlist.username}/${playlist.password}/$id.$ext"
}
