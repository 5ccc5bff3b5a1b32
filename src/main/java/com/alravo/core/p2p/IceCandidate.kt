/*
 * Immutable value holding one ICE candidate string with its SDP m-line index and media id.
 */
package com.alravo.core.p2p

data class IceCandidate(
    val candidate: String,
    val sdpMLineIndex: Int,
    val mid: String
) {
    override fun toString(): String =
        "ICECandidate(candidate=$candidate, sdpMLineIndex=$sdpMLineIndex, mid=$mid)"
}
