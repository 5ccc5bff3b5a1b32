package com.cyvilix.v3.ui.favorites

/** The favourites screen's tabs; a route's type ("live", "vod", "series") names one of them. */
enum class FavoriteType { LIVE, VOD, SERIES }
