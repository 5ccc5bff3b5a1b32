/*
 * Maps a list index to a lazy-list key by applying key to that entry of items.
 */
package com.cyvilix.v3.ui.dashboard

import com.cyvilix.v3.data.local.LiveStreamWithCategory

class LiveChannelKey(
    val key: (LiveStreamWithCategory) -> Any,
    val items: List<LiveStreamWithCategory>
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }

}
