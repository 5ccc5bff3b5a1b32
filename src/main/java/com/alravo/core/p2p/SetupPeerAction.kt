/*
 * Per-peer callback for received piece data. It ignores data after destroy and forwards it to
 * dispatchPieceData only when the piece's sn and level match the synthesizer's current ones.
 */
package com.alravo.core.p2p

import com.alravo.core.logger.Logger
import java.nio.ByteBuffer

internal class SetupPeerAction(private val synthesizer: Synthesizer, private val peer: DataChannelPeer) : (ByteBuffer, Int, PieceMsg) -> Unit {
    override operator fun invoke(data: ByteBuffer, dataSn: Int, msg: PieceMsg) {
        if (synthesizer.destroyed)
            return

        // While bufferArray is empty, onPiece learns of this peer's message before the match
        // check.
        if (synthesizer.bufferArray.size == 0) {
            synthesizer.onPiece(peer, msg)
        }
        if (msg.sn != synthesizer.sn || msg.level != synthesizer.level) {
            Logger.warn(
                "pieceDataCallback ${msg.level}-${msg.sn} not match" +
                        " ${synthesizer.level}-${synthesizer.sn} dataSn $dataSn"
            )
            return
        }

        synthesizer.dispatchPieceData(peer, data, dataSn, msg)
    }
}
