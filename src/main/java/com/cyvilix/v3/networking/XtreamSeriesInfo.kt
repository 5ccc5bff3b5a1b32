/*
 * Models the get_series_info answer: the series' own info, its seasons, and its episodes grouped
 * under a season key held as a string. Seasons and episodes decode through the flexible
 * serializers, so a number sent as a string still fills an Int field and an absent key stays null.
 * An episode keeps its nested info as raw JSON and reads text from it only when asked, so an array
 * in place of an object still decodes.
 */
package com.cyvilix.v3.networking

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** get_series_info: the series, its seasons, and its episodes keyed by season number. */
data class XtreamSeriesInfo(
    val info: XtreamSeries?,
    val seasons: List<XtreamSeason>,
    val episodes: Map<String, List<XtreamEpisode>>,
)

/**
 * One season as the panel describes it; every field is optional and defaults to null.
 */
@Serializable
data class XtreamSeason(
    @Serializable(with = FlexibleInt::class) val id: Int? = null,
    @Serializable(with = FlexibleString::class) val name: String? = null,
    @SerialName("season_number") @Serializable(with = FlexibleInt::class) val seasonNumber: Int? = null,
    @SerialName("episode_count") @Serializable(with = FlexibleInt::class) val episodeCount: Int? = null,
    @Serializable(with = FlexibleString::class) val overview: String? = null,
    @SerialName("air_date") @Serializable(with = FlexibleString::class) val airDate: String? = null,
    @Serializable(with = FlexibleString::class) val cover: String? = null,
    @SerialName("cover_big") @Serializable(with = FlexibleString::class) val coverBig: String? = null,
)

@Serializable
data class XtreamEpisode(
    @Serializable(with = FlexibleString::class) val id: String? = null,
    @SerialName("episode_num") @Serializable(with = FlexibleInt::class) val episodeNum: Int? = null,
    @Serializable(with = FlexibleString::class) val title: String? = null,
    @SerialName("container_extension") @Serializable(with = FlexibleString::class) val containerExtension: String? = null,
    @Serializable(with = FlexibleInt::class) val season: Int? = null,
    // An object with duration, movie_image, rating...; empty panels send [] instead.
    val info: JsonElement? = null,
) {
    /**
     * For example, {"duration":"00:42:10"} gives "00:42:10", while [] or an empty string gives
     * null.
     */
    val duration: String? get() = infoText("duration")
    val movieImage: String? get() = infoText("movie_image")
    val rating: String? get() = infoText("rating")

    /**
     * Gives null unless info is an object whose key holds a primitive with non-empty content, so
     * nested objects, arrays and JSON null all give null.
     */
    private fun infoText(key: String): String? =
        ((info as? JsonObject)?.get(key) as? JsonPrimitive)?.contentOrNull?.takeIf(String::isNotEmpty)
}
