/*
 * Reschedules itself on BtScheduler.mainHandler forever, each pass resetting owner.pendingRequests
 * and running onPeersChanged(null) on a shared executor.
 */
package com.alravo.core.p2p

import com.alravo.core.utils.ExecutorHolder

class PeriodicRunnable(val owner: BtScheduler) : Runnable {
    override fun run() {
        var delay = 3000L
        val curPendingRequests = owner.pendingRequests
        if (curPendingRequests != 0) {
            // Adds about 330 ms per pending request: 1 pending gives 1000 ms, and none keeps 3000
            // ms.
            delay = ((curPendingRequests * 0.33 + 0.67) * 1000).toLong()
        }
        owner.pendingRequests = 0

        ExecutorHolder.getInstance().execute(Runnable {
            owner.onPeersChanged(null)
        })
        BtScheduler.mainHandler.postDelayed(this, delay)
    }
}
