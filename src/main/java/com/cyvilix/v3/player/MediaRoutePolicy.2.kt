package com.cyvilix.v3.player

/**
 * Exhaustive over MediaRoute, so a new route constant fails to compile until it is given a TRYING_
 * state here.
 */
fun MediaRoute.tryingState(): PlaybackRouteState = when (this) {
    MediaRoute.P2P_LOCAL -> PlaybackRouteState.TRYING_P2P
    MediaRoute.DIRECT_EMERGENCY -> PlaybackRouteState.TRYING_DIRECT
    MediaRoute.PROXY_PRIMARY -> PlaybackRouteState.TRYING_PROXY_PRIMARY
    MediaRoute.PROXY_SECONDARY -> PlaybackRouteState.TRYING_PROXY_SECONDARY
}
