/*
 * Orders movies by name without regard to case; names that match after lowercasing compare as
 * equal.
 */
package com.cyvilix.v3.ui.search

import com.cyvilix.v3.data.local.VodStreamWithCategory

internal class SearchVodNameComparator : Comparator<VodStreamWithCategory> {
    override fun compare(a: VodStreamWithCategory, b: VodStreamWithCategory): Int =
        compareValues(a.stream.name.lowercase(), b.stream.name.lowercase())
}
