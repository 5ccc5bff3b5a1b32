/*
 * Holds an optional URL for each MediaRoute. urlFor returns the matching one, or null if it was
 * not set, and its when has no else branch.
 */
package com.cyvilix.v3.player

data class RouteInputs(
    val p2pUrl: String? = null,
    val proxyPrimaryUrl: String? = null,
    val proxySecondaryUrl: String? = null,
    val directUrl: String? = null,
) {
    fun urlFor(route: MediaRoute): String? = when (route) {
        MediaRoute.P2P_LOCAL -> p2pUrl
        MediaRoute.PROXY_PRIMARY -> proxyPrimaryUrl
        MediaRoute.PROXY_SECONDARY -> proxySecondaryUrl
        MediaRoute.DIRECT_EMERGENCY -> directUrl
    }
}
