/*
 * Callbacks for a synthesizer's outcome: an error, a finished segment with transfer stats, or an
 * abort.
 */
package com.alravo.core.p2p

import com.alravo.core.segment.SegmentBase

interface SynthesizerListener {
    fun onSynthesizerError(pieceMsg: PieceMsg, segment: SegmentBase?)
    fun onSynthesizerOutput(segment: SegmentBase, info: TransferStats)
    fun onSynthesizerAbort(pieceMsg: PieceMsg)
}
