/*
 * Reasons for a P2P decision: ALLOWED, or the specific condition that blocked it.
 */
package com.cyvilix.v3.player

enum class P2pDecisionReason {
    ALLOWED,
    DISABLED,
    EMERGENCY_DISABLED,
    CONFIG_MISSING,
    CONFIG_EXPIRED,
    NOT_LIVE,
    CHANNEL_NOT_ALLOWED,
    PLATFORM_NOT_ALLOWED,
    SDK_UNAVAILABLE,
    URL_UNSUPPORTED
}
