/*
 * Supplies a new ByteCounter each time it is invoked.
 */
package com.alravo.core.utils

internal object ByteCounterCreator : () -> ByteCounter {
    override fun invoke() = ByteCounter()
}
