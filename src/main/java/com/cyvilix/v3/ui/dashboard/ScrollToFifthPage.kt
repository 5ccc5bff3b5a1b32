/*
 * Invoking it suspends while the pager animates to page index 5.
 */
package com.cyvilix.v3.ui.dashboard

import androidx.compose.foundation.pager.PagerState

internal class ScrollToFifthPage(
    private val pagerState: PagerState,
) {
    suspend operator fun invoke() {
        pagerState.animateScrollToPage(5)
    }
}
