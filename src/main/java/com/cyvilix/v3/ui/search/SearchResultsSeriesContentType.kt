/*
 * Maps a list index to a content type by applying contentType to items[index]; an index outside
 * items fails on the list lookup.
 */
package com.cyvilix.v3.ui.search

@Suppress(
    "KotlinConstantConditions",
    "UNCHECKED_CAST",
    "ProtectedInFinal",
    "ktlint:standard:backing-property-naming"
)
internal class SearchResultsSeriesContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
