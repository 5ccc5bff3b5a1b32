/*
 * Lists the stages a playback route attempt can be in.
 */
package com.cyvilix.v3.player

enum class PlaybackRouteState {
    IDLE, TRYING_P2P, TRYING_PROXY_PRIMARY, TRYING_PROXY_SECONDARY, TRYING_DIRECT, PLAYING, FAILED, CANCELLED
}
