/*
 * Pairs a stream with its category name; id joins streamId and playlistId, so 42 and "p1" give
 * "42_p1".
 */
package com.cyvilix.v3.data.local

import androidx.room.Embedded

data class LiveStreamWithCategory(
    @Embedded val stream: LiveStreamEntity,
    val categoryName: String
) {
    val id get() = "${stream.streamId}_${stream.playlistId}"
}
