/*
 * Handles the asynchronous result of the peers request. Both a non-cancelled failure and a
 * response from an open client reset the scheduler's request, failure and retry counters to zero.
 * Only a 200 body is parsed as a JSON object and handed to handleGetPeers. Other status codes are
 * closed with no retry.
 */
package com.alravo.core.tracking

import com.google.gson.JsonObject
import com.alravo.core.dash.ExceptionFormatter
import com.alravo.core.dash.ExceptionPrinter
import com.alravo.core.logger.Logger
import com.alravo.core.utils.GsonHelper
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class PeersCallback(private val cli: TrackerClient) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // Cancelled calls return before the counters are reset.
        if (call.isCanceled()) {
            return
        }
        Logger.error("doPeersReq fail", e.message)

        cli.scheduler.trafficStats.requestCount = 0
        cli.scheduler.trafficStats.failureCount = 0
        cli.scheduler.trafficStats.retryCount = 0
    }

    override fun onResponse(call: Call, response: Response) {
        // When the client is closed, the response is closed before the counters are reset, so they
        // keep their values.
        if (cli.closed) return response.close()
        cli.scheduler.trafficStats.requestCount = 0
        cli.scheduler.trafficStats.failureCount = 0
        cli.scheduler.trafficStats.retryCount = 0
        val code = response.code
        if (code == 200) {
            try {
                val body = response.body!!.string()
                GsonHelper.fromJson(body, JsonObject::class.java)?.let {
                    cli.handleGetPeers(it)
                }
            } catch (e: Exception) {
                Logger.error(ExceptionFormatter.format(ExceptionPrinter.prepareWriter(e, "<this>"), e))
            }
        }
        response.close()
    }

}
