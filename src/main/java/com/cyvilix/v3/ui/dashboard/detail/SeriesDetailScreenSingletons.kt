package com.cyvilix.v3.ui.dashboard.detail

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cyvilix.v3.R

/** Fixed pieces of the series top bar: an empty title (the header shows the name) and the back arrow. */
internal object SeriesDetailScreenSingletons {
    /**
     * Held in an object, these lambdas are the same instance on every recomposition of the top
     * bar.
     */
    val emptyTitle: @Composable () -> Unit = {}

    /**
     * The back arrow's description is read from resources each time it composes.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.content_back))
    }
}
