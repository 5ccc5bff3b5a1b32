package com.alravo.core.utils

/**
 * Guesses the player's buffer when it cannot be asked: the buffered duration known at the last
 * update, less the time since. The shared [ByteCounter] holds both values.
 */
object BufferedPredictor {
    /**
     * Every access returns the one shared ByteCounter. For example, 8000 ms buffered at
     * lastUpdate, read 3000 ms later, predicts 5000 ms.
     */
    val instance: ByteCounter
        get() = ByteCounter.predictorLazy.value as ByteCounter
}

/** When the prediction was last set, in ms since the epoch. */
var ByteCounter.lastUpdate: Long
    get() = totalBytes
    set(value) { totalBytes = value }

/** The buffered duration in ms at [lastUpdate]. */
var ByteCounter.bufferedDuration: Long
    get() = pendingBytes
    set(value) { pendingBytes = value }
