/*
 * Probes a proxy's health URL with a short HEAD request and caches each result per URL, so
 * repeated probes within the window reuse it.
 */
package com.cyvilix.v3.player

import com.cyvilix.v3.networking.AppDns

import java.io.InterruptedIOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLException

import okhttp3.OkHttpClient
import okhttp3.Request

class ProxyHealthChecker(private val clock: () -> Long = { System.currentTimeMillis() }) {
    private data class Cached(val at: Long, val status: ProxyHealth)
    private val cache = ConcurrentHashMap<String, Cached>()

    fun probe(endpoint: ProxyEndpointConfig, circuitOpen: Boolean = false): ProxyHealth {
        /**
         * An open circuit returns before any URL or network work.
         */
        if (circuitOpen) return ProxyHealth.CIRCUIT_OPEN
        val url = ProxyRouteProvider.healthUrl(endpoint) ?: return ProxyHealth.UNAVAILABLE
        // Results are reused for 15 seconds per health URL
        cache[url]?.takeIf { clock() - it.at < 15_000L }?.let { return it.status }
        /**
         * A new client is built for each uncached probe, with a three-second overall limit and
         * redirects not followed, so a redirect response counts as HTTP_ERROR.
         */
        val client = OkHttpClient.Builder().dns(AppDns.dynamic)
            .connectTimeout(2, TimeUnit.SECONDS).readTimeout(2, TimeUnit.SECONDS).callTimeout(3, TimeUnit.SECONDS)
            .followRedirects(false).build()
        /**
         * Catch order matters: TLS failures are caught before the broader handlers, and any other
         * exception reports UNAVAILABLE.
         */
        val result = try {
            client.newCall(Request.Builder().url(url).head().build()).execute().use {
                if (it.isSuccessful) ProxyHealth.AVAILABLE else ProxyHealth.HTTP_ERROR
            }
        } catch (_: SSLException) { ProxyHealth.TLS_ERROR }
        // A socket timeout and the call timeout are both InterruptedIOExceptions.
        catch (_: InterruptedIOException) { ProxyHealth.TIMEOUT }
        catch (_: Exception) { ProxyHealth.UNAVAILABLE }
        /**
         * Failures are cached too, so a proxy that is down is not probed again for 15 seconds.
         */
        cache[url] = Cached(clock(), result)
        return result
    }
}
