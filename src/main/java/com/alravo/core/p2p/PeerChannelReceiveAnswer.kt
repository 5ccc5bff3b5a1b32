/*
 * Task that sets a received remote SDP description on the peer's connection, then flushes ICE
 * candidates buffered in `pendingCandidates` by the candidate task. It does nothing when the
 * connection or the description is null. If `setRemoteDescription` throws, the error and SDP are
 * logged and the buffer is kept. Otherwise buffered candidates are added unless the peer is
 * already connected or still in `HAVELOCALOFFER`, and the buffer is then cleared.
 */
package com.alravo.core.p2p

import com.cdnbye.libdc.SignalingState
import com.alravo.core.dash.ExceptionFormatter
import com.alravo.core.dash.ExceptionPrinter
import com.alravo.core.logger.Logger

internal class PeerChannelReceiveAnswer(private val peer: PeerChannel, private val sdpDescription: String?) : () -> Unit {

    override fun invoke() {
        if (peer.connection != null && sdpDescription != null) {
            try {
                peer.connection!!.setRemoteDescription(sdpDescription)
            } catch (e: Exception) {
                Logger.error(ExceptionFormatter.format(ExceptionPrinter.stackTraceWriter(e, "<this>"), e))
                Logger.error(sdpDescription)
                return
            }
            // When this check fails, the clear below discards the buffered candidates rather than
            // keeping them for a retry.
            if (!peer.connected && peer.connection != null && peer.connection?.signalingState() != SignalingState.HAVELOCALOFFER) {
                for (candidate in peer.pendingCandidates) {
                    if (candidate != null) {
                        try {
                            Logger.debug("${peer.label} addRemoteCandidate from pendingCandidates")
                            peer.connection!!.addRemoteCandidate(candidate.candidate, candidate.mid)
                        } catch (e: Exception) {
                            Logger.error(ExceptionFormatter.format(ExceptionPrinter.stackTraceWriter(e, "<this>"), e))
                            val signalingState = peer.connection!!.signalingState().toString()
                            val gatheringState = peer.connection!!.gatheringState().toString()
                            Logger.warn("signalingState $signalingState gatheringState $gatheringState iceState ${peer.connection!!.state()}")
                        }
                    }
                }
            }
            peer.pendingCandidates.clear()
        }
    }
}
