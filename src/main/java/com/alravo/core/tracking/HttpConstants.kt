/*
 * Holds the JSON media type with UTF-8 charset for request bodies.
 */
package com.alravo.core.tracking

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType

internal object HttpConstants {
    val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()
}
