package com.alravo.core.tracking

import okhttp3.MediaType

internal object HttpConstants {
    /**
     * Shared media type for UTF-8 JSON request bodies.
     */
    val JSON_MEDIA_TYPE: MediaType = MediaType.get("application/json; charset=utf-8")
}
