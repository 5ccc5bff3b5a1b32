/*
 * Keeps one OkHttp WebSocket per Connection and reopens it by itself after a close or failure. A
 * Builder makes the Connection, connect starts it, and OkHttp's callbacks are passed on to its
 * WebSocketListener. onClosed and onFailure mark the connection closed and call scheduleReconnect,
 * which queues connect on one shared daemon thread. stopConnect sets stopped, which cancels a
 * queued retry and makes a retry already running skip connect.
 */
package com.alravo.core.utils

import android.content.Context
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket

/**
 * A WebSocket connection over OkHttp that can reconnect by itself, each retry waiting
 * [Builder.setBackoffMultiplier] times longer than the one before and moving to the next of its
 * domains.
 */
object WsManager {
    /** Events of a [Connection]. */
    abstract class WebSocketListener {
        open fun onOpen() {}
        open fun onMessage(text: String) {}
        open fun onSocketClosed(code: Int, reason: String) {}
        open fun onSocketFailure(t: Throwable) {}
    }

    class Builder(val context: Context) {
        private var url = ""
        private var reconnectDelay = 5000
        private var backoff = 1.5
        private var client: OkHttpClient? = null
        private var domains: List<String> = emptyList()

        fun setUrl(url: String) = apply { this.url = url }
        fun setReconnectDelay(millis: Int) = apply { reconnectDelay = millis }
        fun setBackoffMultiplier(multiplier: Double) = apply { backoff = multiplier }
        fun setClient(client: OkHttpClient) = apply { this.client = client }
        fun setDomains(domains: List<String>) = apply { this.domains = domains }

        /**
         * Without setClient, the shared client from HttpClientHolders is used.
         */
        fun build() = Connection(url, reconnectDelay, backoff, client ?: HttpClientHolders.getHttpClient(), domains)
    }

    class Connection internal constructor(
        private var url: String,
        private val reconnectDelay: Int,
        private val backoff: Double,
        private val client: OkHttpClient,
        private val domains: List<String>,
    ) {
        var listener: WebSocketListener? = null

        /** -1 closed, 0 connecting, 1 open. */
        @Volatile
        var state = -1
            private set

        @Volatile
        var autoReconnect = true

        /** Set by [stopConnect]; a stopped connection does not reconnect. */
        @Volatile
        var stopped = false

        private var webSocket: WebSocket? = null
        /**
         * Counts the retries since the last open and sets the power of backoff for the next delay.
         */
        private var attempts = 0
        private var domainIndex = 0
        private var pendingReconnect: ScheduledFuture<*>? = null

        fun isWsConnected(): Boolean = state == 1

        @Synchronized
        fun connect() {
            // Only a closed connection starts; a call while connecting or open does nothing.
            // Starting clears stopped.
            if (state != -1) return
            stopped = false
            state = 0
            val request = try {
                Request.Builder().url(url).build()
            } catch (e: IllegalArgumentException) {
                state = -1
                listener?.onSocketFailure(e)
                return
            }
            webSocket = client.newWebSocket(request, SocketListener())
        }

        @Synchronized
        fun stopConnect() {
            stopped = true
            // cancel(false) lets a retry that is already running finish, but that retry checks
            // stopped before it connects.
            pendingReconnect?.cancel(false)
            pendingReconnect = null
            webSocket?.close(1000, "normal close")
            webSocket = null
            state = -1
        }

        /**
         * False while the connection is not open or when OkHttp refuses the text, so the caller
         * learns that nothing was queued.
         */
        fun send(text: String): Boolean = isWsConnected() && webSocket?.send(text) == true

        @Synchronized
        private fun scheduleReconnect() {
            // At most one retry is pending at a time, and none is scheduled once autoReconnect is
            // off or the connection is stopped.
            if (!autoReconnect || stopped || pendingReconnect != null) return
            if (domains.size > 1) {
                // The query that follows the current domain is kept for the next one.
                val query = url.substring(domains[domainIndex].length.coerceAtMost(url.length))
                domainIndex = (domainIndex + 1) % domains.size
                url = domains[domainIndex] + query
            }
            // The delay is reconnectDelay times backoff to the power of earlier attempts. With the
            // defaults this gives 5000, then 7500, then 11250 ms.
            var delay = reconnectDelay.toDouble()
            repeat(attempts) { delay *= backoff }
            attempts++
            pendingReconnect = scheduler.schedule({
                // pendingReconnect is cleared under the lock before connecting, so the next
                // failure can schedule again.
                synchronized(this) { pendingReconnect = null }
                if (!stopped) connect()
            }, delay.toLong(), TimeUnit.MILLISECONDS)
        }

        private inner class SocketListener : okhttp3.WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                state = 1
                // Resetting attempts makes the next outage start again from reconnectDelay.
                attempts = 0
                listener?.onOpen()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                listener?.onMessage(text)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answering the server's close with the same code completes the close handshake,
                // which leads to onClosed.
                webSocket.close(code, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                state = -1
                listener?.onSocketClosed(code, reason)
                scheduleReconnect()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                state = -1
                listener?.onSocketFailure(t)
                scheduleReconnect()
            }
        }
    }

    /**
     * One daemon thread runs the queued retries of every Connection.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "ws-reconnect").apply { isDaemon = true }
    }
}
