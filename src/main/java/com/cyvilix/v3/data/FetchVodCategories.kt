/*
 * Gets the VOD categories from the given Xtream client and returns them.
 */
package com.cyvilix.v3.data

import com.cyvilix.v3.networking.XtreamApiClient
import com.cyvilix.v3.networking.XtreamCategory

suspend fun fetchVodCategories(client: XtreamApiClient): List<XtreamCategory> =
    client.getVODCategories()
