/*
 * Turns a route config and the available URLs into the ordered routes to try, each with its URL
 * and timeout. tryingState gives the playback state shown while a route is tried.
 */
package com.cyvilix.v3.player

object MediaRoutePolicy {
    fun plan(config: MediaRouteConfig, inputs: RouteInputs): List<RouteCandidate> {
        if (config.emergencyDisableAll) return emptyList()
        val seen = HashSet<String>()
        val added = HashSet<MediaRoute>()
        return buildList(4) {
            for (route in config.order) {
                // Skips repeated and disabled routes and blank or missing URLs, and drops a URL
                // already used by an earlier route.
                if (!added.add(route) || !config.isEnabled(route)) continue
                val url = inputs.urlFor(route)?.takeIf { it.isNotBlank() } ?: continue
                if (seen.add(url)) add(RouteCandidate(route, url, config.timeoutFor(route)))
            }
        }
    }
}

fun MediaRoute.tryingState(): PlaybackRouteState = when (this) {
    MediaRoute.P2P_LOCAL -> PlaybackRouteState.TRYING_P2P
    MediaRoute.DIRECT_EMERGENCY -> PlaybackRouteState.TRYING_DIRECT
    MediaRoute.PROXY_PRIMARY -> PlaybackRouteState.TRYING_PROXY_PRIMARY
    MediaRoute.PROXY_SECONDARY -> PlaybackRouteState.TRYING_PROXY_SECONDARY
}
