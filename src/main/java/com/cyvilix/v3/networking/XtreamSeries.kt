package com.cyvilix.v3.networking

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** One entry of get_series, also the "info" object of get_series_info. */
@Serializable
data class XtreamSeries(
    @Serializable(with = FlexibleInt::class) val num: Int? = null,
    @Serializable(with = FlexibleString::class) val name: String? = null,
    @SerialName("series_id") @Serializable(with = FlexibleInt::class) val seriesId: Int? = null,
    @Serializable(with = FlexibleString::class) val cover: String? = null,
    @Serializable(with = FlexibleString::class) val plot: String? = null,
    @Serializable(with = FlexibleString::class) val cast: String? = null,
    @Serializable(with = FlexibleString::class) val director: String? = null,
    @Serializable(with = FlexibleString::class) val genre: String? = null,
    @Serializable(with = FlexibleString::class) val releaseDate: String? = null,
    @SerialName("last_modified") @Serializable(with = FlexibleString::class) val lastModified: String? = null,
    @Serializable(with = FlexibleString::class) val rating: String? = null,
    @SerialName("rating_5based") @Serializable(with = FlexibleDouble::class) val rating5Based: Double? = null,
    // Panels send a list of URLs, a single string, or null.
    @SerialName("backdrop_path") val backdropPathRaw: JsonElement? = null,
    @SerialName("youtube_trailer") @Serializable(with = FlexibleString::class) val youtubeTrailer: String? = null,
    @SerialName("episode_run_time") @Serializable(with = FlexibleString::class) val episodeRunTime: String? = null,
    @SerialName("category_id") @Serializable(with = FlexibleString::class) val categoryId: String? = null,
) {
    /** The first backdrop URL, whichever shape the panel sent. */
    val backdropPath: String?
        get() = when (val raw = backdropPathRaw) {
            is JsonArray -> raw.firstNotNullOfOrNull { (it as? JsonPrimitive)?.contentOrNull?.takeIf(String::isNotEmpty) }
            is JsonPrimitive -> raw.contentOrNull?.takeIf(String::isNotEmpty)
            else -> null
        }
}
