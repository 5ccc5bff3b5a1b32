/*
 * Metadata for a piece sent over a data channel; dataSize is its only mutable field, and ext may
 * be null.
 */
package com.alravo.core.p2p

data class PieceMsg(
    val sn: Long,
    val segId: String,
    val level: Int,
    var dataSize: Int,
    val attachments: Int,
    val reverse: Boolean,
    val ext: PieceMsgExt?
) {
    override fun toString(): String =
        "DataChannelPieceMsg(SN=$sn, segId=$segId, level=$level, dataSize=$dataSize, attachments=$attachments, reverse=$reverse, ext=$ext)"
}
