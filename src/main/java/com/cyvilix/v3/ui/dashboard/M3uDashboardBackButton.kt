/*
 * Shows an icon button that calls onBack when clicked, with an auto-mirrored arrow that points the
 * other way in right-to-left layouts.
 */
package com.cyvilix.v3.ui.dashboard

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cyvilix.v3.R

@Composable
internal fun M3uDashboardBackButton(onBack: () -> Unit) {
    // The icon's content description also serves as the button's accessible label.
    IconButton(
        onClick = onBack,
        content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.common_back)) },
    )
}
