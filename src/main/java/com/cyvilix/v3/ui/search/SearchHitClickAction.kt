/*
 * Click handler for one search result. Invoking it checks which SearchHit subtype it holds and
 * calls the matching callback. Live, Movie and Series hits pass their numeric id, while M3U hits
 * pass their String channelId.
 */
package com.cyvilix.v3.ui.search

@Suppress("ktlint:standard:function-naming")
internal class SearchHitClickAction(
    private val hit: SearchHit,
    private val onOpenLive: (Int) -> Unit,
    private val onOpenMovie: (Int) -> Unit,
    private val onOpenSeries: (Int) -> Unit,
    private val onPlayM3uChannel: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        when (hit) {
            is SearchHit.Live -> {
                onOpenLive(hit.id)
            }

            is SearchHit.Movie -> {
                onOpenMovie(hit.id)
            }

            is SearchHit.Series -> {
                onOpenSeries(hit.id)
            }

            is SearchHit.M3u -> {
                onPlayM3uChannel(hit.channelId)
            }
        }
    }
}
