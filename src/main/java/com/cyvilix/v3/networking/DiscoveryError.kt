/*
 * Defines eight fixed error kinds as plain enum constants carrying no data.
 */
package com.cyvilix.v3.networking

internal enum class DiscoveryError {
    DISABLED,
    MISSING,
    EXPIRED,
    DOWNGRADE,
    INVALID_HOST,
    FORBIDDEN_IP,
    DNS_FAILED,
    PORT_REJECTED
}
