/*
 * Maps a list index to the content type of the movie at that index through a supplied function.
 */
package com.cyvilix.v3.ui.search

import com.cyvilix.v3.data.local.VodStreamWithCategory

internal class SearchResultsVodContentType(
    private val contentType: (VodStreamWithCategory) -> Any?,
    private val items: List<VodStreamWithCategory>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
