/*
 * Maps a list index to a content type by applying contentType to that entry of items.
 */
package com.cyvilix.v3.ui.dashboard

import com.cyvilix.v3.data.local.LiveStreamWithCategory

class LiveChannelContentType(
    val contentType: (LiveStreamWithCategory) -> Any?,
    val items: List<LiveStreamWithCategory>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }

}
