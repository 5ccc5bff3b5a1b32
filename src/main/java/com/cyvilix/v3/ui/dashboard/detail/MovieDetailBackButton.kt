/*
 * Draws a back-arrow icon button for the movie detail screen that calls the caller's onBack lambda
 * when tapped.
 */
package com.cyvilix.v3.ui.dashboard.detail

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cyvilix.v3.R

@Composable
internal fun MovieDetailBackButton(onBack: () -> Unit) {
    // The auto-mirrored arrow flips in right-to-left layouts, and its description comes from a
    // string resource so screen readers announce it.
    IconButton(
        onClick = onBack,
        content = {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.content_back)
            )
        }
    )
}
