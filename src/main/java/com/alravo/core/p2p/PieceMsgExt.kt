/*
 * Extension data for a PieceMsg: sender, incomplete count and a nullable, mutable hash.
 */
package com.alravo.core.p2p

data class PieceMsgExt(val from: String, val incompletes: Int, var hash: String?) {
    /**
     * Sets incompletes to 0 and drops the hash when flags has bit 0x4, so flags 5 gives a null
     * hash.
     */
    constructor(from: String, hash: String?, flags: Int) : this(
        from, 0,
        if (flags and 0x4 != 0) null else hash
    )

    override fun toString(): String =
        "DataChannelPieceMsgExt(from=$from, incompletes=$incompletes, hash=$hash)"
}
