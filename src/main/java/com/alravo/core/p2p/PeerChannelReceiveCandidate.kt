/*
 * Task that adds one remote ICE candidate to the peer's connection, or stores it in
 * `pendingCandidates` for the answer task to flush later. Nothing happens when there is no
 * connection or the peer is already connected. The candidate is stored when the signaling state is
 * `HAVELOCALOFFER` or when `addRemoteCandidate` throws. `sdpMLineIndex` is used only in the stored
 * `IceCandidate`, since the connection takes just the candidate string and mid.
 */
package com.alravo.core.p2p

import com.cdnbye.libdc.SignalingState
import com.alravo.core.dash.ExceptionFormatter
import com.alravo.core.dash.ExceptionPrinter
import com.alravo.core.logger.Logger

internal class PeerChannelReceiveCandidate(
    private val peer: PeerChannel,
    private val candidateMessage: String,
    private val sdpMid: String,
    private val sdpMLineIndex: Int
) : () -> Unit {

    override fun invoke() {
        if (peer.connection != null && !peer.connected) {
            if (peer.connection != null && peer.connection!!.signalingState() != SignalingState.HAVELOCALOFFER) {
                try {
                    peer.connection!!.addRemoteCandidate(candidateMessage, sdpMid)
                } catch (e: Exception) {
                    Logger.error(ExceptionFormatter.format(ExceptionPrinter.stackTraceWriter(e, "<this>"), e))
                    Logger.warn("${peer.label} addRemoteCandidate error: signalingState ${peer.connection!!.signalingState()} gatheringState ${peer.connection!!.gatheringState()} iceState ${peer.connection!!.state()}, store it")
                    peer.pendingCandidates.add(
                        IceCandidate(candidateMessage, sdpMLineIndex, sdpMid)
                    )
                }
            } else {
                Logger.warn("${peer.label} addIceCandidate error: signalingState is ${peer.connection!!.signalingState()}, store it")
                peer.pendingCandidates.add(
                    IceCandidate(candidateMessage, sdpMLineIndex, sdpMid)
                )
            }
        }
    }
}
