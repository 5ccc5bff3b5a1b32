/*
 * Serves the player over a socket bound to the loopback address on a free port, handling each
 * request on a thread from a cached pool. handle reads the request line and headers, rebuilds the
 * origin address from _ProxyOrigin_ or the stream's origin, and dispatches by path: .m3u8 to
 * servePlaylist, .mpd to serveManifest, and anything else to serveSegment. servePlaylist puts
 * variant levels from master playlists, and each segment's sn and level from media playlists, into
 * shared maps that serveSegment later reads. The first media playlist or manifest starts the
 * tracker, and each response closes its connection.
 */
package com.alravo.sdk

import android.net.Uri
import com.alravo.core.logger.Logger
import com.alravo.core.p2p.P2pDashInterceptor
import com.alravo.core.p2p.P2pHlsInterceptor
import com.alravo.core.abs.m3u8.M3u8Rewriter
import com.alravo.core.hls.HlsScheduler
import com.alravo.core.segment.DashSegment
import com.alravo.core.segment.HlsSegment
import com.alravo.core.segment.SegmentBase
import com.alravo.core.segment.StrictHlsSegmentIdGenerator
import com.alravo.core.tracking.StreamingType
import com.alravo.core.tracking.TrackerClient
import com.alravo.core.utils.CacheFiles
import com.alravo.core.utils.HttpClientHolders
import com.alravo.core.utils.UrlUtils
import java.io.BufferedInputStream
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import okhttp3.Request

/**
 * The HTTP server on 127.0.0.1 that the player reads the stream from. Playlists are fetched from
 * the origin (named by `_ProxyOrigin_`, or the stream's own origin for relative addresses), passed
 * through the interceptors and [M3u8Rewriter]; segments go to the stream's scheduler, which takes
 * them from peers or over HTTP. Without a scheduler a request is passed straight to the origin.
 */
internal class LoopbackProxy(private val engine: AlraVo) : Closeable {
    /**
     * Port 0 lets the system pick a free port, which port reads back. Up to 50 connections may
     * wait to be accepted.
     */
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    /**
     * A cached pool gives each concurrent request its own thread, so a slow origin fetch does not
     * hold up the other requests.
     */
    private val workers = Executors.newCachedThreadPool { Thread(it, "p2p-proxy").apply { isDaemon = true } }
    private val hlsInterceptor = P2pHlsInterceptor()
    private val dashInterceptor = P2pDashInterceptor()
    private val idGenerator = StrictHlsSegmentIdGenerator()

    /** Segment address to (sn, level), from the media playlists served. */
    private val segments = ConcurrentHashMap<String, Pair<Long, Int>>()

    /** Media playlist address to its level (its place in the master playlist). */
    private val variants = ConcurrentHashMap<String, Int>()

    val port: Int
        get() = server.localPort

    fun start() {
        Thread({
            // Closing the server socket makes accept throw, which ends this loop.
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (e: Exception) { break }
                workers.execute { handle(socket) }
            }
        }, "p2p-proxy-accept").apply { isDaemon = true }.start()
    }

    override fun close() {
        CacheFiles.closeQuietly(server)
        // shutdownNow interrupts the requests in progress. The accept thread ends by itself once
        // the socket is closed.
        workers.shutdownNow()
    }

    private class ProxyRequest(val target: String, val headers: Map<String, String>)

    private fun handle(socket: Socket) {
        /**
         * use closes the socket after one request, which matches the Connection: close header of
         * every response.
         */
        socket.use {
            try {
                val input = BufferedInputStream(socket.getInputStream())
                // An empty or malformed request line closes the socket without a reply.
                val request = readRequest(input) ?: return
                val out = socket.getOutputStream()
                val stream = engine.stream
                // The target holds only the path and query, so a fixed host is put in front to let
                // Uri parse the query parameters.
                val uri = Uri.parse("http://127.0.0.1" + request.target)
                val origin = uri.getQueryParameter("_ProxyOrigin_") ?: stream?.origin
                // Answers 404 when nothing is playing or no origin is known.
                if (stream == null || origin == null) {
                    respond(out, 404, "text/plain", "no stream".toByteArray())
                    return
                }
                val stripped = UrlUtils.stripProxyOrigin(uri)
                // The origin, the path and a non-empty remaining query are joined; an empty query
                // adds no question mark. Example: origin ORIGIN, path /live/a.m3u8 and query x=1
                // give ORIGIN/live/a.m3u8?x=1.
                val realUrl = origin + (stripped.encodedPath ?: "/") + (stripped.encodedQuery?.takeIf { it.isNotEmpty() }?.let { "?$it" } ?: "")
                val path = stripped.path ?: ""
                when {
                    path.endsWith(".m3u8", true) -> servePlaylist(out, stream, realUrl)
                    path.endsWith(".mpd", true) -> serveManifest(out, stream, realUrl)
                    else -> serveSegment(out, stream, realUrl, request.headers["range"])
                }
            } catch (e: Exception) {
                // Any failure, such as a player that closed its side during a write, is only
                // logged, and use still closes the socket.
                Logger.warn("proxy request failed ${e.message}")
            }
        }
    }

    private fun readRequest(input: InputStream): ProxyRequest? {
        val requestLine = readLine(input) ?: return null
        val parts = requestLine.split(" ")
        if (parts.size < 2) return null
        val headers = HashMap<String, String>()
        while (true) {
            val line = readLine(input) ?: break
            if (line.isEmpty()) break
            val colon = line.indexOf(':')
            // Header names are lowercased, so the range header is found in whatever case the
            // player sent it. Lines without a colon are skipped.
            if (colon > 0) headers[line.substring(0, colon).trim().lowercase()] = line.substring(colon + 1).trim()
        }
        // Only the target is kept, and the method is not checked, so any method is served like
        // GET.
        return ProxyRequest(parts[1], headers)
    }

    /**
     * Each byte is taken as one character and a trailing carriage return is dropped. Text at the
     * end of the stream without a newline still counts as a line.
     */
    private fun readLine(input: InputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val b = input.read()
            if (b == -1) return if (sb.isEmpty()) null else sb.toString()
            if (b == '\n'.code) return sb.toString().trimEnd('\r')
            sb.append(b.toChar())
        }
    }

    /**
     * Returns the status, the content type (application/octet-stream when none is given) and the
     * whole body, or null when the call throws. A non-2xx response is still returned.
     */
    private fun fetch(url: String, range: String?): Triple<Int, String, ByteArray>? {
        val builder = Request.Builder().url(url)
        range?.let { builder.header("Range", it) }
        return try {
            HttpClientHolders.getHttpClient().newCall(builder.build()).execute().use { response ->
                Triple(response.code, response.header("Content-Type") ?: "application/octet-stream", response.body.bytes())
            }
        } catch (e: Exception) {
            Logger.warn("origin request $url failed ${e.message}")
            null
        }
    }

    private fun servePlaylist(out: OutputStream, stream: AlraVo.Stream, url: String) {
        val scheduler = stream.tracker?.scheduler as? HlsScheduler
        // Only a 2xx status counts as fetched; any other status, or a failed call, falls back to
        // the copy shared by peers.
        val fetched = fetch(url, null)?.takeIf { it.first in 200..299 }
        if (fetched == null) {
            // The origin failed: a live playlist shared by peers, newer than the last one, stands in.
            val shared = scheduler?.playlistCache?.get(url)?.let { HlsScheduler.findNewerPlaylist(scheduler, url, it) ?: it }
                ?: return respond(out, 502, "text/plain", ByteArray(0))
            // The shared copy passes only through the rewriter, so its segments are not added to
            // the segments map.
            return respond(out, 200, "application/vnd.apple.mpegurl", M3u8Rewriter.rewritePlaylist(shared.data.toByteArray(), null))
        }
        val bytes = hlsInterceptor.interceptPlaylist(fetched.third, url)
        val text = String(bytes)
        // A master playlist has EXT-X-STREAM-INF lines. The first address line after each one is a
        // variant, numbered 0, 1, 2 in order of appearance.
        if (text.contains("#EXT-X-STREAM-INF")) {
            var level = 0
            var nextIsVariant = false
            for (line in text.lines().map { it.trim() }) {
                if (line.startsWith("#EXT-X-STREAM-INF")) {
                    nextIsVariant = true
                } else if (nextIsVariant && line.isNotEmpty() && !line.startsWith("#")) {
                    // The key is the address resolved against the master playlist, so a media
                    // playlist later requested at that same address gets this level.
                    variants[UrlUtils.resolveUrl(url, line).toString()] = level++
                    nextIsVariant = false
                }
            }
        } else {
            val sequence = readMediaPlaylist(stream, url, text)
            // The playlist is offered to peers only when isSharePlaylist is set. The sequence
            // passed is the sn of its first segment, or -1 when it has no segments.
            if (scheduler != null && engine.config.isSharePlaylist) scheduler.broadcastPlaylist(url, text, sequence)
        }
        respond(out, 200, "application/vnd.apple.mpegurl", M3u8Rewriter.rewritePlaylist(bytes, null))
    }

    /** Learns each segment's sn and the stream's timing, and starts the tracker on the first one. */
    private fun readMediaPlaylist(stream: AlraVo.Stream, url: String, text: String): Long {
        // A playlist that no master playlist named, such as one opened directly, is level 0.
        val level = variants[url] ?: 0
        var sn = 0L
        var durationSum = 0.0
        var count = 0
        var live = true
        var firstSn = -1L
        for (line in text.lines().map { it.trim() }) {
            when {
                // Segments are numbered up from EXT-X-MEDIA-SEQUENCE, starting at 0 when the tag
                // is absent or does not parse.
                line.startsWith("#EXT-X-MEDIA-SEQUENCE:") -> sn = line.substringAfter(':').toLongOrNull() ?: 0L
                line.startsWith("#EXTINF:") -> durationSum += line.substringAfter(':').substringBefore(',').toDoubleOrNull() ?: 0.0
                line.startsWith("#EXT-X-ENDLIST") -> live = false
                line.isNotEmpty() && !line.startsWith("#") -> {
                    if (firstSn < 0) firstSn = sn
                    // Example: sequence 100 with three segments maps them to 100, 101 and 102 at
                    // this level, leaving sn at 103.
                    segments[UrlUtils.resolveUrl(url, line).toString()] = sn to level
                    sn++
                    count++
                }
            }
        }
        // An empty playlist changes no timing, starts no tracker and returns -1.
        if (count == 0) return firstSn
        // Example: EXTINF values 6.0, 6.0 and 4.5 average 5.5 s, so segmentMs is 5500.
        val segmentMs = (durationSum * 1000 / count).toLong()
        TrackerClient.level = level
        TrackerClient.lastTimestamp = segmentMs
        TrackerClient.avgBitrate = segmentMs
        // A playlist with EXT-X-ENDLIST is not live: positionBase becomes the first sn,
        // prefetchStartSn the last sn and prefetchEndSn the first. In the example above these are
        // 100, 102 and 100.
        if (!live) {
            TrackerClient.positionBase = firstSn
            TrackerClient.prefetchStartSn = sn - 1
            TrackerClient.prefetchEndSn = firstSn
        }
        // Only the first media playlist starts the tracker, as live unless EXT-X-ENDLIST was seen.
        // startTracker starts nothing if the stream has changed in the meantime.
        if (stream.tracker == null) engine.startTracker(stream, live)
        return firstSn
    }

    private fun serveManifest(out: OutputStream, stream: AlraVo.Stream, url: String) {
        val (code, type, body) = fetch(url, null) ?: return respond(out, 502, "text/plain", ByteArray(0))
        // A non-2xx manifest is relayed with the origin's status, type and body.
        if (code !in 200..299) return respond(out, code, type, body)
        val bytes = dashInterceptor.interceptPlaylist(body, url)
        if (stream.tracker == null) {
            // A manifest containing type="dynamic" is taken as live; any other is taken as not
            // live.
            engine.startTracker(stream, String(bytes).contains("type=\"dynamic\""))
        }
        respond(out, 200, "application/dash+xml", bytes)
    }

    private fun serveSegment(out: OutputStream, stream: AlraVo.Stream, url: String, range: String?) {
        // A segment that either interceptor marks for bypass is fetched straight from the origin.
        if (dashInterceptor.shouldBypassSegment(url) || hlsInterceptor.shouldBypassSegment(url)) return passThrough(out, url, range)
        // Before the tracker starts there is no scheduler, so segments come from the origin.
        val scheduler = stream.tracker?.scheduler ?: return passThrough(out, url, range)
        val rangeValue = range?.removePrefix("bytes=")
        val segment: SegmentBase = when (stream.type) {
            StreamingType.HLS -> {
                // An HLS segment that no served playlist listed goes to the origin, since its sn
                // is unknown.
                val (sn, level) = segments[url] ?: return passThrough(out, url, range)
                HlsSegment(sn, idGenerator.onSegmentId(stream.channelId, sn, url, rangeValue), level, url)
            }
            // A DASH segment is built from its address and byte range, with no sn.
            StreamingType.DASH -> DashSegment(0, url, rangeValue, engine.config)
        }
        // The player's Range header is kept with the segment as sent, bytes= prefix included.
        range?.let { segment.headers["Range"] = it }
        val result = scheduler.findSegment(segment)
        val buffer = result?.buffer
        val body = result?.stream
        when {
            // No result, or a status of 400 or more, falls back to a direct origin fetch.
            result == null || result.statusCode >= 400 -> passThrough(out, url, range)
            // A fully buffered segment is sent in one response, typed video/mp2t when the
            // scheduler gives no type.
            buffer != null -> respond(out, 200, result.contentType.ifEmpty { "video/mp2t" }, buffer)
            body != null -> {
                // Reading the stream to the end is what completes the segment for the cache and
                // for peers following it.
                val length = result.contentLength
                // Without a known length the header leaves out Content-Length, and the body ends
                // when the connection closes.
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: ${result.contentType}\r\n" +
                    (if (length > 0) "Content-Length: $length\r\n" else "") + "Connection: close\r\n\r\n").toByteArray())
                // use closes the segment stream even if copying to the player fails.
                body.use { it.copyTo(out) }
                out.flush()
            }
            else -> passThrough(out, url, range)
        }
    }

    private fun passThrough(out: OutputStream, url: String, range: String?) {
        // The origin's status, type and body are relayed unchanged, and a failed fetch becomes
        // 502.
        val (code, type, body) = fetch(url, range) ?: return respond(out, 502, "text/plain", ByteArray(0))
        respond(out, code, type, body)
    }

    private fun respond(out: OutputStream, code: Int, type: String, body: ByteArray) {
        // Codes not listed here get the generic reason text Status.
        val reason = when (code) { 200 -> "OK"; 206 -> "Partial Content"; 404 -> "Not Found"; 502 -> "Bad Gateway"; else -> "Status" }
        // The body is fully in memory, so Content-Length is always its exact size.
        out.write("HTTP/1.1 $code $reason\r\nContent-Type: $type\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray())
        out.write(body)
        out.flush()
    }
}
