/*
 * Models one search result as a closed set of kinds that share a key, title, image, subtitle,
 * label resource and icon. Each subclass fills the shared fields from its own id and prefixes the
 * key with its kind, so a live stream and a movie with the same numeric id still get distinct
 * keys.
 */
package com.cyvilix.v3.ui.search

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Tv
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import com.cyvilix.v3.R

sealed class SearchHit private constructor(
    val key: String,
    val title: String,
    val image: String?,
    val subtitle: String?,
    @StringRes val typeLabelRes: Int,
    val icon: ImageVector,
) {
    /**
     * Resolved from typeLabelRes during composition, so it can only be read from composable code.
     */
    val typeLabel: String
        @Composable get() = stringResource(typeLabelRes)

    class Live(val id: Int, title: String, logoUrl: String?, subtitle: String?) :
        SearchHit("live-$id", title, logoUrl, subtitle, R.string.search_type_live, Icons.Default.LiveTv)

    class Movie(val id: Int, title: String, logoUrl: String?, subtitle: String?) :
        SearchHit("vod-$id", title, logoUrl, subtitle, R.string.screen_movies, Icons.Default.Movie)

    class Series(val id: Int, title: String, logoUrl: String?, subtitle: String?) :
        SearchHit("series-$id", title, logoUrl, subtitle, R.string.screen_series, Icons.Default.Tv)

    /**
     * Shares the live icon with Live but keys on a string channel id instead of a number.
     */
    class M3u(val channelId: String, title: String, logoUrl: String?, subtitle: String?) :
        SearchHit("m3u-$channelId", title, logoUrl, subtitle, R.string.screen_m3u_channels, Icons.Default.LiveTv)
}
