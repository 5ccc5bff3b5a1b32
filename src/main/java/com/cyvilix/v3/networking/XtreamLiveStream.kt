package com.cyvilix.v3.networking

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One entry of get_live_streams. */
@Serializable
data class XtreamLiveStream(
    @Serializable(with = FlexibleInt::class) val num: Int? = null,
    @Serializable(with = FlexibleString::class) val name: String? = null,
    @SerialName("stream_id") @Serializable(with = FlexibleInt::class) val streamId: Int? = null,
    @SerialName("stream_icon") @Serializable(with = FlexibleString::class) val streamIcon: String? = null,
    @SerialName("epg_channel_id") @Serializable(with = FlexibleString::class) val epgChannelId: String? = null,
    @Serializable(with = FlexibleString::class) val added: String? = null,
    @SerialName("category_id") @Serializable(with = FlexibleString::class) val categoryId: String? = null,
)
