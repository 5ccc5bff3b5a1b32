package com.alravo.core.tracking

/**
 * value() gives "hls" or "dash". Renaming an entry changes what the tracker receives.
 */
enum class StreamingType {
    HLS,
    DASH;

    /** The name the tracker expects in the channel request. */
    fun value(): String = name.lowercase()
}
