package com.alravo.core.utils

/**
 * Supplies a new ByteCounter each time it is invoked.
 */
internal object BufferedPredictorCreator : () -> ByteCounter {
    override fun invoke() = ByteCounter()
}
