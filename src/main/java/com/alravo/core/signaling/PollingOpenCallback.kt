/*
 * Handles the reply to the hello POST that opens HTTP polling. A success marks the poller running,
 * starts the loop passed in, then parses the body and reports onOpen with its "ver" field, or
 * onError(null) if the body is not JSON. A failure marks the poller closed and reports the error
 * unless the call was cancelled.
 */
package com.alravo.core.signaling

import com.google.gson.JsonObject
import com.alravo.core.utils.GsonHelper
import com.alravo.core.utils.JsonFields
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class PollingOpenCallback(
    private val poller: HttpPolling,
    private val loop: () -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        poller.closed = true
        if (!call.isCanceled()) poller.listener?.onError(e)
    }

    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) return onFailure(call, IOException("HTTP ${response.code}"))
        // A poller stopped while the hello was pending stays closed.
        if (poller.closed) return response.close()
        // Set before the loop starts, because loop callbacks drop their failures once running is
        // false.
        poller.running = true
        loop()
        val json = GsonHelper.fromJson(response.body!!.string(), JsonObject::class.java)
        if (json == null) poller.listener?.onError(null)
        else poller.listener?.onOpen(JsonFields.getInt(json, "ver"))
    }
}
