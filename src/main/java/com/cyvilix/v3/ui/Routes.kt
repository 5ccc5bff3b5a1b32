/*
 * Keeps the navigation route strings in one place. Calling a builder with real values gives a
 * route to navigate to, and calling it with "{name}" strings gives the pattern a destination
 * registers under. When both sides use the same builder, their segments stay aligned.
 */
package com.cyvilix.v3.ui

/**
 * Navigation routes: builders give the route of one screen, patterns the form a destination is
 * registered under ("{name}" marks an argument).
 */
object Routes {
    /**
     * Without an id this gives "xtream"; with "42" it gives "xtream?playlistId=42", which fits the
     * optional query in addXtreamPlaylist.
     */
    fun xtream(playlistId: String? = null): String =
        if (playlistId == null) "xtream" else "xtream?playlistId=$playlistId"

    fun m3u(playlistId: String? = null): String =
        if (playlistId == null) "m3u" else "m3u?playlistId=$playlistId"

    /**
     * The registration pattern for xtream(): the query argument lets one destination take the
     * route with or without a playlist id.
     */
    fun addXtreamPlaylist(): String = "xtream?playlistId={playlistId}"

    fun addM3uPlaylist(): String = "m3u?playlistId={playlistId}"

    fun dashboard(playlistId: String): String = "dashboard/$playlistId"

    fun movie(playlistId: String, streamId: Int): String = "movie/$playlistId/$streamId"

    /** The movie route with ":name" placeholders turned into arguments, e.g. ":playlistId/:streamId". */
    fun movieDetail(arguments: String): String =
        "movie/" + arguments.replace(Regex(":(\\w+)"), "{$1}")

    fun series(playlistId: String, seriesId: Int): String = "series/$playlistId/$seriesId"

    fun liveCategory(playlistId: String, categoryId: String): String = "live_category/$playlistId/$categoryId"

    fun vodCategory(playlistId: String, categoryId: String): String = "vod_category/$playlistId/$categoryId"

    fun seriesCategory(playlistId: String, categoryId: String): String = "series_category/$playlistId/$categoryId"

    fun favorites(playlistId: String, type: String = "vod"): String = "favorites/$playlistId/$type"

    fun history(playlistId: String): String = "history/$playlistId"

    fun search(playlistId: String): String = "search/$playlistId"

    /**
     * The default "{playlistId}" makes downloads() itself give the pattern
     * "downloads/{playlistId}".
     */
    fun downloads(playlistId: String = "{playlistId}"): String = "downloads/$playlistId"

    fun playerLive(playlistId: String, streamId: Int): String = "player/live/$playlistId/$streamId"

    fun playerMovie(playlistId: String, streamId: Int): String = "player/movie/$playlistId/$streamId"

    fun playerSeries(playlistId: String, episodeId: String): String = "player/series/$playlistId/$episodeId"

    fun playerM3u(playlistId: String, channelId: String): String = "player/m3u/$playlistId/$channelId"
}
