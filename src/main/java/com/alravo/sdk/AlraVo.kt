package com.alravo.sdk

import android.content.Context
import android.net.Uri
import android.os.Build
import com.alravo.core.logger.Logger
import com.alravo.core.logger.P2PLogger
import com.alravo.core.p2p.BtScheduler
import com.alravo.core.p2p.P2pConfig
import com.alravo.core.p2p.P2pStatisticsListener
import com.alravo.core.p2p.PeriodicRunnable
import com.alravo.core.tracking.StreamingType
import com.alravo.core.tracking.TrackerClient
import java.net.URLEncoder
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The engine's entry for the app. [parseStreamUrl] hands back an address on this device's
 * loopback proxy, which serves the playlists and takes each segment from peers or over HTTP.
 */
class AlraVo internal constructor(val token: String, val config: P2pConfig) {
    /**
     * Copy-on-write lets the relay iterate while the app adds listeners from another thread.
     */
    private val listeners = CopyOnWriteArrayList<P2pStatisticsListener>()
    /**
     * Created on the first accepted stream address and reused for later streams until stopP2p
     * closes it.
     */
    private var proxy: LoopbackProxy? = null

    /** Hands the scheduler's statistics to every listener the app added. */
    internal val statisticsRelay = object : P2pStatisticsListener {
        // Every callback fans out to all listeners in the order they were added.
        override fun onHttpDownloaded(value: Int) = listeners.forEach { it.onHttpDownloaded(value) }
        override fun onP2pDownloaded(value: Int, speed: Int) = listeners.forEach { it.onP2pDownloaded(value, speed) }
        override fun onP2pUploaded(value: Int, speed: Int) = listeners.forEach { it.onP2pUploaded(value, speed) }
        override fun onPeers(peers: List<String>) = listeners.forEach { it.onPeers(peers) }
        override fun onServerConnected(isServerConnected: Boolean) = listeners.forEach { it.onServerConnected(isServerConnected) }
    }

    /** The stream being played, and its tracker once its first playlist was read. */
    internal class Stream(val origin: String, val channelId: String, val type: StreamingType) {
        /**
         * Written under the engine's lock but read by proxy worker threads without it.
         */
        @Volatile
        var tracker: TrackerClient? = null
    }

    /**
     * Read without the lock by proxy threads and notifyPlaybackStalled; only assigned under the
     * engine's lock.
     */
    @Volatile
    internal var stream: Stream? = null
        private set

    /**
     * Maps an HLS (.m3u8) or DASH (.mpd) address to `http://127.0.0.1:PORT/...` on the loopback
     * proxy. Any other address is given back unchanged, meaning the engine declines it.
     */
    @Synchronized
    fun parseStreamUrl(url: String, channelId: String?): String? {
        val uri = Uri.parse(url)
        // A missing path, an unknown extension, a missing scheme or host, or a non-http scheme
        // each returns the address unchanged.
        val path = uri.path ?: return url
        val type = when {
            path.endsWith(".m3u8", true) -> StreamingType.HLS
            path.endsWith(".mpd", true) -> StreamingType.DASH
            else -> return url
        }
        val scheme = uri.scheme ?: return url
        val host = uri.host ?: return url
        if (!scheme.startsWith("http")) return url
        val origin = "$scheme://$host" + if (uri.port >= 0) ":${uri.port}" else ""
        // The previous stream's tracker stops before a new Stream replaces it.
        stopStream()
        // If the proxy cannot start, the original address is returned, so the player reads the
        // origin directly.
        val server = proxy ?: try {
            LoopbackProxy(this).also { it.start(); proxy = it }
        } catch (e: Exception) {
            Logger.error("loopback proxy failed to start ${e.message}")
            return url
        }
        // A null or blank channelId falls back to the address without its query.
        stream = Stream(origin, channelId?.takeIf { it.isNotBlank() } ?: url.substringBefore('?'), type)
        // The caller's query is kept, and _ProxyOrigin_ is appended after it as the last
        // parameter.
        val query = uri.encodedQuery?.let { "$it&" } ?: ""
        return "http://127.0.0.1:${server.port}${uri.encodedPath}?${query}_ProxyOrigin_=${URLEncoder.encode(origin, "UTF-8")}"
    }

    /** Called by the proxy with the first playlist of a stream: announces it to the tracker. */
    internal fun startTracker(current: Stream, isLive: Boolean): TrackerClient? = synchronized(this) {
        // Identity check: a playlist served for a stream that has since been replaced starts no
        // tracker.
        if (stream !== current) return null
        // At most one tracker per stream; an existing one is returned as is.
        current.tracker ?: try {
            TrackerClient(token, current.channelId, config, statisticsRelay, "unknown", current.type, false, isLive).also {
                current.tracker = it
                it.sendChannelRequest()
                BtScheduler.mainHandler.post(PeriodicRunnable(it.scheduler))
            }
        } catch (e: Exception) {
            Logger.error("tracker start failed ${e.stackTraceToString()}")
            null
        }
    }

    fun addP2pStatisticsListener(listener: P2pStatisticsListener) {
        // A listener added twice is kept once.
        listeners.addIfAbsent(listener)
    }

    /** The player stalled: counted in the next stats report. */
    fun notifyPlaybackStalled() {
        // Does nothing while no stream or tracker exists.
        stream?.tracker?.rebufferCount?.incrementAndGet()
    }

    /** Stops sharing the current stream and closes the proxy. */
    @Synchronized
    fun stopP2p() {
        // stopStream reaches the tracker through stream, so it runs before stream is cleared.
        stopStream()
        stream = null
        proxy?.close()
        proxy = null
    }

    /** Announces the current stream again with a new tracker client; false when nothing plays. */
    @Synchronized
    fun restartP2p(channelId: String?): Boolean {
        val current = stream ?: return false
        // A null channelId matches whatever stream is current.
        if (channelId != null && channelId != current.channelId) return false
        // Liveness comes from the old tracker; before the first playlist is read there is no
        // tracker and nothing to restart.
        val isLive = current.tracker?.isLive ?: return false
        // Clears the tracker so startTracker builds a new one rather than returning the old one.
        stopStream()
        return startTracker(current, isLive) != null
    }

    private fun stopStream() {
        stream?.let { current ->
            current.tracker?.stop()
            current.tracker = null
        }
    }

    companion object {
        /** The device model the tracker is told about. */
        @JvmStatic
        var deviceType: String = Build.MODEL ?: "android"

        @Volatile
        private var instance: AlraVo? = null

        /** The engine, or null before [init]. */
        @JvmStatic
        fun getInstance(): AlraVo? = instance

        @JvmStatic
        fun init(context: Context, token: String, config: P2pConfig): AlraVo {
            // The application context is kept so the tracker holds no activity.
            TrackerClient.appContext = context.applicationContext ?: context
            P2PLogger.configure(config.isDebug, config.isLogPersistent, config.logLevel.value(), null)
            // Each call builds a new engine and replaces the one getInstance returns.
            return AlraVo(token, config).also { instance = it }
        }
    }
}
