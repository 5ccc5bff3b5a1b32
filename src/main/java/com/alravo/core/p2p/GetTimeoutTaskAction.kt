/*
 * A no-argument function that calls handleLoadTimeout with the stored flag and true.
 */
package com.alravo.core.p2p

internal class GetTimeoutTaskAction(private val synthesizer: Synthesizer, private val shouldWaitForRemain: Boolean) : () -> Unit {
    override operator fun invoke() {
        synthesizer.handleLoadTimeout(shouldWaitForRemain, true)
    }
}
