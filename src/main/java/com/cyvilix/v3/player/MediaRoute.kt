package com.cyvilix.v3.player

/** The ways a stream can be reached, in the default order the route plan tries them. */
enum class MediaRoute {
    /**
     * Reordering these constants changes the default order in which the route plan tries them.
     */
    P2P_LOCAL, PROXY_PRIMARY, PROXY_SECONDARY, DIRECT_EMERGENCY
}
