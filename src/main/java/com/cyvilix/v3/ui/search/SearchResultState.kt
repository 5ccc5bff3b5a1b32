/*
 * Holds the current search hits and whether a search is still running.
 */
package com.cyvilix.v3.ui.search

data class SearchResultState(
    val results: List<SearchHit> = emptyList(),
    val searching: Boolean = false,
)
