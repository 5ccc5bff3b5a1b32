/*
 * Renders the heading for one channel group as a small title in the primary color, giving the
 * group name and its channel count.
 */
package com.cyvilix.v3.ui.dashboard

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyvilix.v3.data.local.M3uChannelEntity

@Composable
internal fun GroupHeader(
    group: String,
    list: List<M3uChannelEntity>,
) {
    // Only the list size is read, so an empty list still shows a header, e.g. "News  •  0".
    Text(
        text = "$group  •  ${list.size}",
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
    )
}
