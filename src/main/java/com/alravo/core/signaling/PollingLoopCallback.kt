/*
 * Drives the HTTP long-poll loop. Each successful reply is parsed as a JSON array, handed to the
 * poller's listener, and followed at once by the next poll(). Failures are retried until the retry
 * budget runs out; then polling stops and the error is reported. When a reply equals the previous
 * one and came within ten seconds of the poll's start, the callback thread sleeps out the rest of
 * those ten seconds before polling again.
 */
package com.alravo.core.signaling

import com.google.gson.JsonArray
import com.alravo.core.utils.GsonHelper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class PollingLoopCallback(
    private val poller: HttpPolling
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // Calls cancelled by stop(), or a poller that is no longer running, end the loop silently.
        if (call.isCanceled() || !poller.running) return
        // retryCount starts at 0 and is reset by each success, so four failures in a row are
        // retried and the fifth stops polling.
        if (poller.retryCount <= HttpPolling.MAX_RETRIES) {
            poller.retryCount++
            poller.poll()
        } else {
            poller.running = false
            poller.listener?.onError(e)
        }
    }
    override fun onResponse(call: Call, response: Response) {
        // An error status is a failed poll: retried a few times, never looped on at once.
        if (!response.isSuccessful) return onFailure(call, IOException("HTTP ${response.code}"))
        poller.retryCount = 0
        val msgs = response.body?.string()?.let {
            GsonHelper.fromJson(it, JsonArray::class.java)
        }
        msgs?.let { poller.listener?.onMessage(it) }
        val now = System.currentTimeMillis()
        val elapsed = now - poller.lastPollTime
        val last = poller.lastMessages
        // For example, a poll started at t that returns the same array at t+2s sleeps 8s; a null
        // reply never counts as a repeat.
        if (last !== null && last == msgs && elapsed < 1000 * 10) {
            try {
                Thread.sleep(1000 * 10 - elapsed)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
        poller.lastMessages = msgs
        poller.poll()
    }
}
