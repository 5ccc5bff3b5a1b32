/*
 * Defines the search categories a user can pick, each naming the string resource for its label.
 */
package com.cyvilix.v3.ui.search

import com.cyvilix.v3.R

enum class SearchFilter(val displayNameRes: Int) {
    ALL(R.string.search_type_all),
    LIVE(R.string.search_type_live),
    MOVIES(R.string.screen_movies),
    SERIES(R.string.screen_series),
}
