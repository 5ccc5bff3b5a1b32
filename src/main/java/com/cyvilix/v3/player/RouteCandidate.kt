/*
 * Pairs a MediaRoute with its URL and a timeout in milliseconds.
 */
package com.cyvilix.v3.player

data class RouteCandidate(
    val route: MediaRoute,
    val url: String,
    val timeoutMs: Long,
)
