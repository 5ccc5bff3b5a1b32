/*
 * Handles the reply to one stats report. It carries the exact amounts that report sent, so they
 * can be settled against the live counters of TrackerClient. A reply with ret 0 subtracts those
 * amounts. Any other ret marks the server disconnected and stops both timer and reportTimer.
 * Transport failures raise statsFailureCount, and three in a row stop reporting the same way,
 * while any response resets the count. statsPending is cleared on every path except a response
 * that arrives after the tracker is closed.
 */
package com.alravo.core.tracking

import com.google.gson.JsonObject
import com.alravo.core.logger.Logger
import com.alravo.core.utils.GsonHelper
import com.alravo.core.utils.JsonFields
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class StatsRequestCallback(private val tracker: TrackerClient, private val p2pKb: Int, private val uploadKb: Int, private val httpKb: Int, private val requests: Int, private val fails: Int, private val rebuffers: Int) :
    Callback {
    override fun onFailure(call: Call, e: IOException) {
        tracker.statsPending = false
        Logger.log("stats request failure ${e.message}")
        // A cancelled call is not counted, so only real failures move toward the limit of three.
        if (!call.isCanceled()) {
            tracker.statsFailureCount++
            if (tracker.statsFailureCount >= 3) {
                tracker.timer.cancel()
                tracker.reportTimer?.stop()
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        if (tracker.closed) return response.close()
        tracker.statsFailureCount = 0
        tracker.statsPending = false
        // Non-200 responses still reset the failure count above, but they change no counters.
        if (response.code == 200) {
            try {
                val json = GsonHelper.fromJson(response.body!!.string(), JsonObject::class.java) ?: JsonObject()
                val ret = JsonFields.getInt(json, "ret")
                val data = JsonFields.getJsonObject(json, "data")
                if (ret == 0) {
                    // the report was accepted, so the reported amounts are taken off the counters
                    tracker.scheduler.downloadedKb.addAndGet(-p2pKb)
                    tracker.scheduler.uploadedKb.addAndGet(-uploadKb)
                    tracker.scheduler.httpDownloadedKb.addAndGet(-httpKb)
                    tracker.scheduler.segmentRequests.addAndGet(-requests)
                    tracker.failCount.addAndGet(-fails)
                    tracker.rebufferCount.addAndGet(-rebuffers)
                } else {
                    val msg = JsonFields.getString(data, "msg")
                    Logger.log("${tracker.nodeId} stats ret -1 msg: $msg")

                    // Any nonzero ret, not only -1, ends reporting here.
                    tracker.serverConnected = false
                    tracker.timer.cancel()
                    tracker.reportTimer?.stop()
                }
            } catch (e: Exception) {
                Logger.log(e.stackTraceToString().toString())
            }
        }
        response.close()
    }
}
