/*
 * Pairs an embedded VOD row with a categoryName column from the query; id is its streamId.
 */
package com.cyvilix.v3.data.local

import androidx.room.Embedded

data class VodStreamWithCategory(
    @Embedded val stream: VodStreamEntity,
    val categoryName: String
) {
    val id get() = stream.streamId
}
