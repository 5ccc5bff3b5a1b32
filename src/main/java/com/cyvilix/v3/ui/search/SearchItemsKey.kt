/*
 * Maps a list index to a key by applying key to items[index]; an out-of-range index throws.
 */
package com.cyvilix.v3.ui.search

@Suppress("KotlinConstantConditions", "UNCHECKED_CAST", "ktlint:standard:backing-property-naming")
internal class SearchItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
