package com.cyvilix.v3.networking

/** Logical services known to service discovery. */
enum class ServiceId {
    ADMIN_API, CONFIG_API, HOME_API, UPDATE_API, TELEMETRY_API,
    /**
     * These have no bootstrap entry, so unresolved baseUrl returns null.
     */
    PROXY_PRIMARY, PROXY_SECONDARY, SUPER_PEER
}
