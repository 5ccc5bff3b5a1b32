package com.cyvilix.v3.player

import java.io.BufferedReader
import java.io.Closeable
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.text.Regex
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

private val HLS_URI_ATTRIBUTE = Regex("""URI="([^"]+)"""")

/**
 * Rewrites an HLS manifest so that every URI line, and every `URI="..."`
 * attribute inside tag lines, is resolved to an absolute URL against [baseUrl].
 * Relative references must not resolve against the loopback host.
 */
internal fun rewriteHlsManifestUris(
    manifest: String,
    baseUrl: HttpUrl,
): String =
    manifest.lineSequence().joinToString("\n") { rawLine ->
        val line = rawLine.trim()
        // Blank lines are kept verbatim; trim is used only for the tests, and the output is
        // rejoined with "\n" whatever line endings came in.
        when {
            line.isEmpty() -> rawLine
            line.startsWith("#") ->
                HLS_URI_ATTRIBUTE.replace(rawLine) { match ->
                    val value = match.groupValues[1]
                    "URI=\"${baseUrl.resolve(value)?.toString() ?: value}\""
                }
            else -> baseUrl.resolve(line)?.toString() ?: rawLine
        }
    }

/**
 * Loopback HLS playlist bridge. The upstream manifest is fetched through
 * OkHttp, its URIs are rewritten to absolute upstream URLs, and it is
 * re-served on a loopback-only ServerSocket with caching disabled.
 *
 * Only the manifest passes through the loopback; the rewritten references
 * point straight at the upstream host.
 */
class SwarmLoopbackPlaylistBridge(
    private val refreshUpstream: (() -> String?)? = null,
    private val rearmGeneration: (() -> Int?)? = null,
) : Closeable {
    private val running = AtomicBoolean(true)
    private val upstreamUrl = AtomicReference<String?>(null)
    /**
     * Final (post-redirect) URL of the last valid manifest. Later requests
     * fetch from it instead of the upstream URL.
     */
    private val resolvedManifestUrl = AtomicReference<HttpUrl?>(null)
    /**
     * Last generation reported by [rearmGeneration]. A change discards
     * [resolvedManifestUrl] so the next fetch goes to the upstream URL again.
     */
    @Volatile
    private var observedRearmGeneration: Int? = rearmGeneration?.invoke()
    private val authRefreshLock = Any()
    private val server =
        ServerSocket().apply {
            // Port 0 lets the system pick a free port; playbackUrl reads it back after bind.
            reuseAddress = true
            bind(
                InetSocketAddress(InetAddress.getByName(LOOPBACK_HOST), 0),
                ACCEPT_BACKLOG,
            )
        }
    private val acceptExecutor =
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "SwarmPlaylistBridge.accept").apply { isDaemon = true }
        }
    private val requestExecutor =
        Executors.newFixedThreadPool(MAX_CONCURRENT_REQUESTS) { runnable ->
            Thread(runnable, "SwarmPlaylistBridge.request").apply { isDaemon = true }
        }

    val playbackUrl: String = "http://$LOOPBACK_HOST:${server.localPort}/manifest.m3u8"

    init {
        acceptExecutor.execute {
            while (running.get()) {
                try {
                    val client = server.accept()
                    // Requests run one at a time, since MAX_CONCURRENT_REQUESTS is 1; further
                    // connections queue in the executor.
                    requestExecutor.execute {
                        // A client that sends nothing before the timeout, or resets the connection,
                        // fails only its own request; the socket is closed by handle.
                        try { handle(client) } catch (_: IOException) { }
                    }
                } catch (exception: SocketException) {
                    // After close, accept fails with SocketException, and this is not logged
                    // because running is already false.
                    if (running.get()) P2pDiagnostics.event("PLAYLIST_BRIDGE_ACCEPT_ERROR type=SocketException")
                } catch (exception: Throwable) {
                    if (running.get()) P2pDiagnostics.event("PLAYLIST_BRIDGE_ACCEPT_ERROR type=${exception.javaClass.simpleName}")
                }
            }
        }
        P2pDiagnostics.event("PLAYLIST_BRIDGE_STARTED")
    }

    fun updateUpstream(url: String) {
        upstreamUrl.set(url)
        // A new upstream invalidates the resolved URL, since it was derived from the previous
        // upstream's redirects.
        resolvedManifestUrl.set(null)
    }

    private fun handle(client: Socket) {
        client.use { socket ->
            socket.soTimeout = SOCKET_TIMEOUT_MS
            val reader = BufferedReader(
                InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII),
            )
            // A missing request line becomes empty, so the method is empty and the request gets
            // 405.
            val requestLine = reader.readLine().orEmpty()
            /**
             * Drain the request headers. The response is `Connection: close`, so
             * each connection serves a single request.
             */
            while (!reader.readLine().isNullOrEmpty()) Unit
            val method = requestLine.substringBefore(' ').uppercase(Locale.ROOT)
            if (method != "GET" && method != "HEAD") {
                writeResponse(socket, 405, "Method Not Allowed", ByteArray(0), method)
                return@use
            }
            val upstream = upstreamUrl.get()
            if (upstream.isNullOrBlank()) {
                writeResponse(socket, 503, "Service Unavailable", ByteArray(0), method)
                return@use
            }
            runCatching {
                respond(socket, method, upstream)
            }.onFailure {
                P2pDiagnostics.event("PLAYLIST_BRIDGE_FETCH status=NETWORK_ERROR type=${it.javaClass.simpleName}")
                runCatching { writeResponse(socket, 502, "Bad Gateway", ByteArray(0), method) }
            }
        }
    }

    /**
     * Fetch the manifest and serve its rewritten bytes. If a fetch from a
     * previously resolved URL returns HTTP 400, [refreshUpstream] is asked once
     * for a fresh upstream URL and the fetch is retried against it.
     */
    private fun respond(
        socket: Socket,
        method: String,
        upstream: String,
    ) {
        val currentGeneration = rearmGeneration?.invoke()
        // A null generation never counts as a change, so a missing or null-returning
        // rearmGeneration keeps the resolved URL indefinitely.
        val routeChanged =
            currentGeneration != null &&
                currentGeneration != observedRearmGeneration
        if (routeChanged) {
            observedRearmGeneration = currentGeneration
            resolvedManifestUrl.set(null)
            P2pDiagnostics.event("PLAYLIST_BRIDGE_TRACKER_REARMED")
        }
        val resolved =
            if (routeChanged) {
                null
            } else {
                resolvedManifestUrl.get()
            }
        val initialTarget = resolved?.toString() ?: upstream
        var fetch = fetchManifest(initialTarget)
        // Recovery runs only when a previously resolved URL failed with 400; a 400 from the plain
        // upstream URL is passed through without calling refreshUpstream.
        if (fetch.code == 400 && resolved != null && refreshUpstream != null) {
            P2pDiagnostics.event("PLAYLIST_BRIDGE_AUTH_EXPIRED recovery=proxy_route_rearm")
            val refreshed =
                synchronized(authRefreshLock) {
                    refreshUpstream.invoke()
                }
            if (!refreshed.isNullOrBlank()) {
                upstreamUrl.set(refreshed)
                resolvedManifestUrl.set(null)
                // Re-reads the generation after the refresh so that the change caused by the
                // refresh itself does not discard the next resolved URL.
                observedRearmGeneration = rearmGeneration?.invoke()
                fetch = fetchManifest(refreshed)
            }
        }
        val finalUrl = fetch.finalUrl
        val manifest = fetch.manifest
        // A missing final URL is reported with the numeric code clamped to 400..599, so a 3xx left
        // by a refused HTTP/HTTPS redirect reaches the player as 400.
        if (fetch.code !in 200..299 || finalUrl == null) {
            val path = loopbackPathKind(finalUrl?.encodedPath)
            P2pDiagnostics.event("PLAYLIST_BRIDGE_FETCH status=${fetch.code} path=$path")
            writeResponse(
                socket,
                fetch.code.coerceIn(400, 599),
                "Upstream Error",
                ByteArray(0),
                method,
            )
            return
        }
        // The manifest is accepted only if its very first bytes are "#EXTM3U"; leading whitespace
        // or a byte-order mark sends a 502 instead.
        if (manifest.orEmpty().startsWith("#EXTM3U")) {
            // Keep OkHttp's post-redirect URL for later fetches and as the base
            // for relative references.
            resolvedManifestUrl.set(finalUrl)
            val rewritten = rewriteHlsManifestUris(manifest.orEmpty(), finalUrl)
            val payload = rewritten.toByteArray(StandardCharsets.UTF_8)
            writeResponse(socket, 200, "OK", payload, method)
            P2pDiagnostics.event("PLAYLIST_BRIDGE_FETCH status=200 path=${loopbackPathKind(finalUrl.encodedPath)}")
        } else {
            P2pDiagnostics.event("PLAYLIST_BRIDGE_FETCH status=INVALID_MANIFEST")
            writeResponse(socket, 502, "Bad Gateway", ByteArray(0), method)
        }
    }

    private fun fetchManifest(url: String): ManifestFetch =
        Request
            .Builder()
            .url(url)
            .header("User-Agent", USER_AGENT)
            .header("Accept", "*/*")
            .header("Accept-Language", "pt-BR,pt;q=0.9,en-US;q=0.8,en;q=0.7")
            .get()
            .build()
            .let(HTTP_CLIENT::newCall)
            .execute()
            .use { response ->
                ManifestFetch(
                    code = response.code,
                    finalUrl = response.request.url,
                    manifest = if (response.isSuccessful) response.body.string() else null,
                )
            }

    private data class ManifestFetch(
        val code: Int,
        val finalUrl: HttpUrl?,
        val manifest: String?,
    )

    private fun writeResponse(
        socket: Socket,
        code: Int,
        reason: String,
        body: ByteArray,
        method: String,
    ) {
        val head = buildString {
            append("HTTP/1.1 ").append(code).append(' ').append(reason).append("\r\n")
            append("Content-Type: application/vnd.apple.mpegurl\r\n")
            append("Content-Length: ").append(body.size).append("\r\n")
            append("Cache-Control: no-store, no-cache, must-revalidate\r\n")
            append("Connection: close\r\n\r\n")
        }.toByteArray(StandardCharsets.US_ASCII)
        /**
         * Closing the output stream also closes the socket, so each response ends the connection.
         */
        socket.getOutputStream().use { stream ->
            stream.write(head)
            // HEAD still gets the Content-Length of the full body; only the bytes are left out.
            if (method != "HEAD" && body.isNotEmpty()) stream.write(body)
            stream.flush()
        }
    }

    override fun close() {
        // compareAndSet makes close idempotent; only the first call releases resources.
        if (!running.compareAndSet(true, false)) return
        // Closing the server socket unblocks accept, which shutdownNow alone cannot interrupt.
        runCatching { server.close() }
        acceptExecutor.shutdownNow()
        requestExecutor.shutdownNow()
        P2pDiagnostics.event("PLAYLIST_BRIDGE_STOPPED")
    }

    private companion object {
        const val LOOPBACK_HOST = "127.0.0.1"
        const val ACCEPT_BACKLOG = 4
        const val MAX_CONCURRENT_REQUESTS = 1
        /**
         * The read timeout applies to each blocking read, so a client sending no headers frees the
         * single worker after 10 seconds.
         */
        const val SOCKET_TIMEOUT_MS = 10_000
        const val USER_AGENT =
            "Mozilla/5.0 (Linux; Android TV; IZ Play) " +
                "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36"

        /**
         * Shared client for manifest fetches. Redirects are followed, except
         * those that switch between HTTP and HTTPS.
         */
        val HTTP_CLIENT: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .callTimeout(10, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(false)
            .build()
    }
}
