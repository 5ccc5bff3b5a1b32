/*
 * Wraps a search item with its normalized name and match-kind flags.
 */
package com.cyvilix.v3.ui.search

internal data class RankedMatch<T>(
    val item: T,
    val normalizedName: String,
    val exact: Boolean,
    val prefix: Boolean,
)
