/*
 * Wraps inner content and draws the muted search hint first, but only while the shared query is
 * empty. inner is composed after the hint, so it sits above it.
 */
package com.cyvilix.v3.ui.zapping

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.cyvilix.v3.R
import com.cyvilix.v3.ui.design.tokens.IzColor

// Draws the search placeholder behind the text field while the query is empty.
private class EmptyQueryHint(
    private val query: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        inner: @Composable () -> Unit,
    ) {
        // Reading the state here recomposes the hint as soon as the text changes.
        if (query.value.isEmpty()) {
            Text(stringResource(R.string.zap_search_channel), color = IzColor.muted, fontSize = 14.sp)
        }
        inner()
    }
}
