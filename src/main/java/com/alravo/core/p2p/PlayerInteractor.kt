package com.alravo.core.p2p

/**
 * What the engine asks the player. The defaults answer "unknown" (-1) and "not low on memory".
 */
abstract class PlayerInteractor {
    /** Milliseconds of media the player has buffered ahead of the play position. */
    open fun onBufferedDuration(): Long = -1L

    /** Play position in milliseconds. */
    open fun onCurrentPosition(): Long = -1L

    /** True while the device is short of memory, so no new peers are taken. */
    open fun onStateLowMemory(): Boolean = false
}
