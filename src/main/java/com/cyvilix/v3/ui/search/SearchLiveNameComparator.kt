/*
 * Orders live streams by name without regard to case, lowercasing both names before comparing
 * them.
 */
package com.cyvilix.v3.ui.search

import com.cyvilix.v3.data.local.LiveStreamWithCategory

internal class SearchLiveNameComparator : Comparator<LiveStreamWithCategory> {
    override fun compare(a: LiveStreamWithCategory, b: LiveStreamWithCategory): Int =
        compareValues(a.stream.name.lowercase(), b.stream.name.lowercase())
}
