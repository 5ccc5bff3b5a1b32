package com.cyvilix.v3.networking

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One entry of get_live_categories, get_vod_categories or get_series_categories. */
@Serializable
data class XtreamCategory(
    @SerialName("category_id") @Serializable(with = FlexibleString::class) val categoryId: String? = null,
    @SerialName("category_name") @Serializable(with = FlexibleString::class) val categoryName: String? = null,
    @SerialName("parent_id") @Serializable(with = FlexibleInt::class) val parentId: Int? = null,
)
