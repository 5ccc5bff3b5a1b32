/*
 * Gets the live categories from the given Xtream client and returns them.
 */
package com.cyvilix.v3.data

import com.cyvilix.v3.networking.XtreamApiClient
import com.cyvilix.v3.networking.XtreamCategory

suspend fun fetchLiveCategories(client: XtreamApiClient): List<XtreamCategory> =
    client.getLiveCategories()
