package com.cyvilix.v3.networking

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One entry of get_vod_streams. */
@Serializable
data class XtreamVODStream(
    @Serializable(with = FlexibleInt::class) val num: Int? = null,
    @Serializable(with = FlexibleString::class) val name: String? = null,
    @SerialName("stream_id") @Serializable(with = FlexibleInt::class) val streamId: Int? = null,
    @SerialName("stream_icon") @Serializable(with = FlexibleString::class) val streamIcon: String? = null,
    @Serializable(with = FlexibleString::class) val rating: String? = null,
    @SerialName("rating_5based") @Serializable(with = FlexibleDouble::class) val rating5Based: Double? = null,
    @Serializable(with = FlexibleString::class) val added: String? = null,
    @SerialName("category_id") @Serializable(with = FlexibleString::class) val categoryId: String? = null,
    @SerialName("container_extension") @Serializable(with = FlexibleString::class) val containerExtension: String? = null,
)
