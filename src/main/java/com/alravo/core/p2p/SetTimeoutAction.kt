/*
 * Runs when the first-piece timer fires. If the synthesizer still has no data, it either reports a
 * load timeout now or schedules one last check after half the time left until firstPieceTime.
 */
package com.alravo.core.p2p

import com.alravo.core.logger.Logger
import com.alravo.core.utils.FunctionTimerTask

internal class SetTimeoutAction(private val synthesizer: Synthesizer, private val now: Long) : () -> Unit {
    override operator fun invoke() {
        if (!synthesizer.hasData) {
            // A non-positive firstPieceTime means no deadline is known, so time out at once.
            if (synthesizer.firstPieceTime <= 0) {
                Logger.debug("firstPieceTimerTask wait first piece timeout")
                synthesizer.handleLoadTimeout(false, true)
                return
            }
            // For example, firstPieceTime 3000 and now 1000 give a delay of 1000.
            val nextTimeout = (synthesizer.firstPieceTime - now) / 2
            Logger.debug("firstPieceTimerTask nextTimeout ${nextTimeout}")
            if (nextTimeout <= 0){
                synthesizer.handleLoadTimeout(false, true)
                return
            }
            try {
                synthesizer.timer?.schedule(FunctionTimerTask {
                    // The later check also times out when data has arrived but shouldSwitchToHttp
                    // returns true.
                    if (!synthesizer.hasData || synthesizer.shouldSwitchToHttp()) {
                        Logger.debug("firstPieceTimerTask firstReceived ${synthesizer.hasData}")
                        synthesizer.handleLoadTimeout(false, true)
                    }
                }, nextTimeout)
            } catch (e: Exception) {
                Logger.debug(e.stackTraceToString())
            }
        }
    }
}
