package com.alravo.core.signaling

import com.google.gson.JsonArray
import com.alravo.core.tracking.HttpConstants
import com.alravo.core.utils.HttpClientHolders
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit

/**
 * Lightweight HTTP long polling based signaling implementation used when
 * WebSocket connections are not available.
 */
class HttpPolling(addr: String) {
    /**
     * Timeouts are all zero (unlimited) because a long poll may legitimately hold the request open
     * indefinitely.
     */
    val client: OkHttpClient
    val url: String
    @Volatile
    var running: Boolean = false
    @Volatile
    var closed: Boolean = false
    var retryCount: Int = 0
    @Volatile
    var sending: Boolean = false
    var listener: SignalPollingListener? = null
    var call: Call? = null
    var lastPollTime: Long = 0
    var lastMessages: JsonArray? = null
    val pendingMessages = ConcurrentLinkedQueue<Map<String, Any>>()

    init {
        // Maps ws to http and wss to https; only the first occurrence is replaced, so the scheme
        // prefix is what changes.
        url = if (addr.startsWith("wss")) addr.replaceFirst("wss", "https") else addr.replaceFirst("ws", "http")
        client = HttpClientHolders.getHttpClient().newBuilder()
            .callTimeout(0, TimeUnit.MILLISECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .connectTimeout(0, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(false)
            .build()
    }
    /**
     * Marks the poller closed even before the hello reply, so a later reply starts no polling;
     * onClose is reported only while running, so at most once per polling session.
     */
    fun stop() {
        closed = true
        if (running) {
            running = false
            // Cancelling makes the loop callback return without retrying, since it checks
            // isCanceled first.
            call?.cancel()
            listener?.onClose()
        }
    }
    internal fun poll() {
        // closed is the stop signal for the loop; running alone is not checked here.
        if (closed) return
        lastPollTime = System.currentTimeMillis()
        val c = client.newCall(buildRequest(false, false, ""))
        c.enqueue(PollingLoopCallback(this))
        call = c
    }

    fun buildRequest(hello: Boolean, post: Boolean, body: String): Request {
        // Assumes url already carries a query string, since hello is appended with an ampersand.
        val u = if (hello) "$url&hello" else url
        val req = Request.Builder().url(u).apply {
            if (post) this.post(RequestBody.create(HttpConstants.JSON_MEDIA_TYPE, body))
        }.build()
        return req
    }

    companion object {
        internal const val MAX_RETRIES = 3
    }
}
