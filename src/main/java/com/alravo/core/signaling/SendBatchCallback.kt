package com.alravo.core.signaling

import com.google.gson.JsonArray
import com.alravo.core.utils.GsonHelper
import com.alravo.core.utils.JsonFields
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * Sends whatever accumulated in pendingMessages while the previous batch was in flight, keeping at
 * most one send request outstanding.
 */
class SendBatchCallback(
    private val poller: HttpPolling
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        poller.sending = false
        if (!call.isCanceled()) {
            poller.listener?.onError(e)
        }
    }
    override fun onResponse(call: Call, response: Response) {
        response.close()
        poller.sending = false
        if (!poller.pendingMessages.isEmpty()) {
            // Taken one by one, so a payload queued meanwhile is sent now or left for the next
            // batch.
            val msgs = JsonArray().apply {
                generateSequence { poller.pendingMessages.poll() }.forEach { add(GsonHelper.gson.toJsonTree(it)) }
            }
            // Set before the request starts so sendPayload on another thread queues instead of
            // starting a parallel request.
            poller.sending = true
            poller.client.newCall(poller.buildRequest(false, true, JsonFields.toJsonString(msgs)!!))
                .enqueue(SendBatchCallback(poller))
        }
    }
}
