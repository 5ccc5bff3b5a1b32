/*
 * Stand-in for libmpv's JNI binding (com.cyvilix.v3.player.MPVLib, the native mpv video library).
 *
 * No decoder or renderer runs here. Each handle is one mpv core: `loadfile` fetches the URL over
 * HTTP with OkHttp (the HLS playlist, its first variant and its first segment; any other URL once),
 * so route fallbacks and the P2P loopback are really exercised. A good load reports START_FILE,
 * FILE_LOADED, the observed properties and PLAYBACK_RESTART; a failed one logs the HTTP or socket
 * error as ffmpeg would and ends the file with MPV_END_FILE_REASON_ERROR. Properties (pause,
 * time-pos, duration, seekable, eof-reached, track-list, vid/aid/sid, speed, volume, sub-delay and
 * any string property) answer from the core's state; time-pos runs on the wall clock while playing.
 * Events and logs reach the observers on the core's own thread, as libmpv's event thread does.
 */
package com.cyvilix.v3.player

import android.content.Context
import android.graphics.Bitmap
import android.view.Surface
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

object MPVLib {
    object MpvEvent {
        const val START_FILE = 6
        const val END_FILE = 7
        const val FILE_LOADED = 8
        const val PLAYBACK_RESTART = 21
    }

    object MpvFormat {
        const val NONE = 0
        const val FLAG = 3
        const val DOUBLE = 5
    }

    object EndFileReason {
        const val EOF = 0
        const val STOP = 2
        const val ERROR = 4
    }

    object MpvError {
        const val SUCCESS = 0
        const val INVALID_PARAMETER = -4
        const val LOADING_FAILED = -13
        const val AO_INIT_FAILED = -14
        const val VO_INIT_FAILED = -15
        const val NOTHING_TO_PLAY = -16
        const val UNKNOWN_FORMAT = -17
    }

    interface EventObserver {
        fun eventProperty(property: String)
        fun eventProperty(property: String, value: Long)
        fun eventProperty(property: String, value: Boolean)
        fun eventProperty(property: String, value: Double)
        fun eventProperty(property: String, value: String)
        fun event(eventId: Int)
        /** END_FILE with its reason (EndFileReason) and, for ERROR, the mpv error code. */
        fun endFile(reason: Int, error: Int)
    }

    interface LogObserver {
        fun logMessage(prefix: String, level: Int, text: String)
    }

    private const val LOG_LEVEL_ERROR = 20
    private const val LOG_LEVEL_INFO = 40

    private data class Track(val id: Long, val type: String, val title: String?, val lang: String?, val codec: String)

    private class Core(val id: Long) {
        val thread: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "mpv-core-$id").apply { isDaemon = true }
        }
        val options = ConcurrentHashMap<String, String>()
        val strings = ConcurrentHashMap<String, String>()
        val observed = ConcurrentHashMap<String, Int>()
        val observers = CopyOnWriteArrayList<EventObserver>()
        val logObservers = CopyOnWriteArrayList<LogObserver>()
        val generation = AtomicInteger(0)
        @Volatile var surface: Surface? = null
        @Volatile var ticker: ScheduledFuture<*>? = null
        // Playback state, guarded by the core object.
        var path: String? = null
        var loaded = false
        var paused = false
        var basePos = 0.0
        var baseAtNanos = System.nanoTime()
        var duration: Double? = null
        var eof = false
        var tracks: List<Track> = emptyList()
        var vid: Long? = null
        var aid: Long? = null
        var sid: Long? = null
        var speed = 1.0
        var volume = 100.0
        var subDelay = 0.0
    }

    private val TRACK_ID = Regex("""track-list/(\d+)/id""")
    private val TRACK_FIELD = Regex("""track-list/(\d+)/(\w+)""")
    private val nextHandle = AtomicLong(1)
    private val cores = ConcurrentHashMap<Long, Core>()
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    private fun core(handle: Long): Core =
        cores[handle] ?: throw IllegalStateException("mpv handle $handle is not initialized")

    fun create(@Suppress("UNUSED_PARAMETER") context: Context): Long {
        val handle = nextHandle.getAndIncrement()
        cores[handle] = Core(handle)
        return handle
    }

    fun init(handle: Long): Int {
        // Only checks that the handle exists and returns SUCCESS. No core starts, and the stored
        // options are not checked, whereas libmpv's initialization can fail with an error code.
        core(handle)
        return MpvError.SUCCESS
    }

    fun destroy(handle: Long) {
        val core = cores.remove(handle) ?: return
        core.generation.incrementAndGet()
        core.ticker?.cancel(false)
        core.observers.clear()
        core.logObservers.clear()
        core.thread.shutdownNow()
    }

    /**
     * Any name and value are stored and SUCCESS is returned, while libmpv rejects unknown options
     * and bad values with an error. Of the stored options, only keep-open is read later, in tick.
     */
    fun setOptionString(handle: Long, name: String, value: String): Int {
        core(handle).options[name] = value
        return MpvError.SUCCESS
    }

    fun addObserver(handle: Long, observer: EventObserver) {
        core(handle).observers.add(observer)
    }

    fun addLogObserver(handle: Long, observer: LogObserver) {
        core(handle).logObservers.add(observer)
    }

    fun observeProperty(handle: Long, property: String, format: Int) {
        core(handle).observed[property] = format
    }

    fun attachSurface(handle: Long, surface: Surface): Int {
        val core = core(handle)
        if (!surface.isValid) return MpvError.INVALID_PARAMETER
        core.surface = surface
        return MpvError.SUCCESS
    }

    fun detachSurface(handle: Long) {
        core(handle).surface = null
    }

    /** No renderer runs here, so there is never a frame to grab. */
    @Suppress("UNUSED_PARAMETER")
    fun grabThumbnail(handle: Long, dimension: Int): Bitmap? = null

    fun errorString(error: Int): String = when (error) {
        MpvError.SUCCESS -> "success"
        MpvError.INVALID_PARAMETER -> "invalid parameter"
        MpvError.LOADING_FAILED -> "loading failed"
        MpvError.AO_INIT_FAILED -> "audio output initialization failed"
        MpvError.VO_INIT_FAILED -> "video output initialization failed"
        MpvError.NOTHING_TO_PLAY -> "no audio or video data played"
        MpvError.UNKNOWN_FORMAT -> "unrecognized file format"
        else -> "error $error"
    }

    fun commandString(handle: Long, command: String) {
        // Splits on whitespace only, so a quoted argument containing spaces, such as a path or a
        // per-file option list, arrives as several arguments. mpv's command-string parser honours
        // quotes.
        command(handle, command.trim().split(Regex("\\s+")).toTypedArray())
    }

    fun command(handle: Long, args: Array<String>) {
        val core = core(handle)
        // Only loadfile, stop and seek change anything. Every other command, which libmpv would
        // run, is only logged as unsupported on the core thread.
        when (args.firstOrNull()) {
            "loadfile" -> {
                // The loadfile flags argument (replace, append and so on) is ignored, and every
                // loadfile replaces the current file, where mpv's append adds to the playlist. Of
                // the per-file options, only start is used.
                val url = args.getOrNull(1) ?: return
                // Per-file options are the argument holding key=value pairs (mpv's last argument).
                val fileOptions = args.drop(2).lastOrNull { it.contains('=') }.orEmpty()
                    .split(',').mapNotNull { pair ->
                        pair.split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0] to it[1] }
                    }.toMap()
                val generation = stopFile(core, EndFileReason.STOP)
                core.thread.execute { loadFile(core, generation, url, fileOptions) }
            }
            "stop" -> stopFile(core, EndFileReason.STOP)
            "seek" -> {
                val target = args.getOrNull(1)?.toDoubleOrNull() ?: return
                // Only the exact flag absolute gives an absolute seek. Combined flags such as
                // absolute+exact, and percentage modes, fall back to a relative seek in seconds,
                // unlike mpv.
                seek(core, target, absolute = args.getOrNull(2) == "absolute")
            }
            else -> core.thread.execute { log(core, "cplayer", LOG_LEVEL_ERROR, "Command ${args.firstOrNull()} not supported") }
        }
    }

    // Ends the current file (if any) and starts a new generation, so a load still in flight for the
    // old file is dropped when it returns. Returns the new generation.
    private fun stopFile(core: Core, reason: Int): Int {
        val generation = core.generation.incrementAndGet()
        core.ticker?.cancel(false)
        val hadFile = synchronized(core) {
            val had = core.path != null
            core.path = null
            core.loaded = false
            core.eof = false
            core.duration = null
            core.tracks = emptyList()
            had
        }
        if (hadFile) core.thread.execute { emitEndFile(core, reason, MpvError.SUCCESS) }
        return generation
    }

    private fun loadFile(core: Core, generation: Int, url: String, fileOptions: Map<String, String>) {
        if (core.generation.get() != generation) return
        synchronized(core) { core.path = url }
        emit(core) { it.event(MpvEvent.START_FILE) }
        val media = try {
            probe(core, url)
        } catch (e: IOException) {
            log(core, "ffmpeg", LOG_LEVEL_ERROR, "tcp: ${e.message ?: e.javaClass.simpleName}")
            null
        }
        if (core.generation.get() != generation) return
        if (media == null) {
            log(core, "cplayer", LOG_LEVEL_ERROR, "Failed to open $url.")
            synchronized(core) { core.path = null }
            emitEndFile(core, EndFileReason.ERROR, MpvError.LOADING_FAILED)
            return
        }
        if (media.error != MpvError.SUCCESS) {
            synchronized(core) { core.path = null }
            emitEndFile(core, EndFileReason.ERROR, media.error)
            return
        }
        val start = fileOptions["start"]?.toDoubleOrNull()?.coerceAtLeast(0.0) ?: 0.0
        synchronized(core) {
            core.loaded = true
            core.eof = false
            core.duration = media.duration
            core.tracks = media.tracks
            core.vid = media.tracks.firstOrNull { it.type == "video" }?.id
            core.aid = media.tracks.firstOrNull { it.type == "audio" }?.id
            core.sid = null
            core.basePos = media.duration?.let { start.coerceAtMost(it) } ?: start
            core.baseAtNanos = System.nanoTime()
        }
        log(core, "cplayer", LOG_LEVEL_INFO, "Playing: $url")
        emit(core) { it.event(MpvEvent.FILE_LOADED) }
        notifyProperty(core, "duration")
        notifyProperty(core, "seekable")
        notifyProperty(core, "eof-reached")
        notifyProperty(core, "track-list")
        notifyProperty(core, "pause")
        notifyProperty(core, "time-pos")
        emit(core) { it.event(MpvEvent.PLAYBACK_RESTART) }
        core.ticker = core.thread.scheduleWithFixedDelay({ tick(core, generation) }, 500, 500, TimeUnit.MILLISECONDS)
    }

    private class Media(val duration: Double?, val tracks: List<Track>, val error: Int = MpvError.SUCCESS)

    // Fetches the URL the way the demuxer opens it: an HLS master playlist leads to its first
    // variant, a media playlist to its first segment. Returns null after logging an HTTP error.
    private fun probe(core: Core, url: String): Media? {
        val first = fetch(core, url, wholeBody = true) ?: return null
        if (!first.body.trimStart().startsWith("#EXTM3U")) {
            // A URL that is not a playlist reports a fixed h264 video track and a fixed aac audio
            // track with no duration, whatever the fetched bytes hold, because nothing is demuxed.
            // The codecs on playlist tracks are fixed labels too.
            return Media(null, listOf(Track(1, "video", null, null, "h264"), Track(1, "audio", null, null, "aac")))
        }
        var playlist = first
        val tracks = ArrayList<Track>()
        if (first.body.contains("#EXT-X-STREAM-INF")) {
            var audioId = 1L
            var subId = 1L
            first.body.lineSequence().filter { it.startsWith("#EXT-X-MEDIA:") }.forEach { line ->
                val attrs = hlsAttributes(line)
                when (attrs["TYPE"]) {
                    "AUDIO" -> tracks.add(Track(audioId++, "audio", attrs["NAME"], attrs["LANGUAGE"], "aac"))
                    "SUBTITLES" -> tracks.add(Track(subId++, "sub", attrs["NAME"], attrs["LANGUAGE"], "webvtt"))
                }
            }
            val variant = first.body.lines().dropWhile { !it.startsWith("#EXT-X-STREAM-INF") }.drop(1)
                .firstOrNull { it.isNotBlank() && !it.startsWith("#") }
                ?: return Media(null, emptyList(), MpvError.NOTHING_TO_PLAY)
            val variantUrl = first.url.resolve(variant.trim()) ?: return Media(null, emptyList(), MpvError.LOADING_FAILED)
            playlist = fetch(core, variantUrl.toString(), wholeBody = true) ?: return null
        }
        val lines = playlist.body.lines()
        val segment = lines.firstOrNull { it.isNotBlank() && !it.startsWith("#") }
        if (segment == null) {
            log(core, "cplayer", LOG_LEVEL_ERROR, "No video or audio streams selected.")
            return Media(null, emptyList(), MpvError.NOTHING_TO_PLAY)
        }
        val segmentUrl = playlist.url.resolve(segment.trim()) ?: return Media(null, emptyList(), MpvError.LOADING_FAILED)
        fetch(core, segmentUrl.toString(), wholeBody = false) ?: return null
        // A playlist with an end tag is VOD: its duration is the sum of the segment durations.
        val duration = if (lines.any { it.startsWith("#EXT-X-ENDLIST") }) {
            lines.filter { it.startsWith("#EXTINF:") }
                .sumOf { it.removePrefix("#EXTINF:").substringBefore(',').trim().toDoubleOrNull() ?: 0.0 }
        } else {
            null
        }
        tracks.add(0, Track(1, "video", null, null, "h264"))
        if (tracks.none { it.type == "audio" }) tracks.add(1, Track(1, "audio", null, null, "aac"))
        return Media(duration, tracks)
    }

    private class Fetched(val url: HttpUrl, val body: String)

    private fun fetch(core: Core, url: String, wholeBody: Boolean): Fetched? {
        val httpUrl = url.toHttpUrlOrNull()
        if (httpUrl == null) {
            log(core, "stream", LOG_LEVEL_ERROR, "No protocol handler found to open URL $url")
            return null
        }
        http.newCall(Request.Builder().url(httpUrl).build()).execute().use { response ->
            if (!response.isSuccessful) {
                log(core, "ffmpeg", LOG_LEVEL_ERROR, "http: HTTP error ${response.code} ${response.message}")
                return null
            }
            val body = if (wholeBody) {
                response.body.string()
            } else {
                // A segment only has to start arriving; a few bytes stand for the demuxer's probe.
                response.body.byteStream().read(ByteArray(188))
                ""
            }
            return Fetched(response.request.url, body)
        }
    }

    private fun hlsAttributes(line: String): Map<String, String> =
        Regex("""([A-Z0-9-]+)=("[^"]*"|[^,]*)""").findAll(line.substringAfter(':'))
            .associate { it.groupValues[1] to it.groupValues[2].trim('"') }

    private fun tick(core: Core, generation: Int) {
        if (core.generation.get() != generation) return
        val reachedEnd = synchronized(core) {
            val duration = core.duration
            if (!core.loaded || core.paused || duration == null || core.eof) return@synchronized false
            if (position(core) < duration) return@synchronized false
            core.basePos = duration
            core.baseAtNanos = System.nanoTime()
            core.eof = true
            true
        }
        notifyProperty(core, "time-pos")
        if (!reachedEnd) return
        // keep-open is read only from the options set through setOptionString, and only the value
        // yes holds the file. Setting it through setPropertyString, or to always, still ends the
        // file here, unlike mpv.
        if (core.options["keep-open"] == "yes") {
            // keep-open holds the last frame: playback pauses at the end instead of ending the file.
            synchronized(core) { core.paused = true }
            notifyProperty(core, "eof-reached")
            notifyProperty(core, "pause")
        } else {
            stopFile(core, EndFileReason.EOF)
        }
    }

    private fun seek(core: Core, target: Double, absolute: Boolean) {
        val accepted = synchronized(core) {
            if (!core.loaded || core.duration == null) return@synchronized false
            val base = if (absolute) 0.0 else position(core)
            core.basePos = (base + target).coerceIn(0.0, core.duration ?: 0.0)
            core.baseAtNanos = System.nanoTime()
            core.eof = false
            true
        }
        core.thread.execute {
            if (!accepted) {
                log(core, "cplayer", LOG_LEVEL_ERROR, "Cannot seek in this stream.")
                return@execute
            }
            notifyProperty(core, "time-pos")
            notifyProperty(core, "eof-reached")
            emit(core) { it.event(MpvEvent.PLAYBACK_RESTART) }
        }
    }

    // Caller holds the core's lock.
    private fun position(core: Core): Double {
        if (!core.loaded) return 0.0
        if (core.paused || core.eof) return core.basePos
        val elapsed = (System.nanoTime() - core.baseAtNanos) / 1e9 * core.speed
        val pos = core.basePos + elapsed
        return core.duration?.let { pos.coerceAtMost(it) } ?: pos
    }

    /**
     * A property not handled below and never set through a setter returns null from each typed
     * getter, where mpv would report the property's current value.
     */
    fun getPropertyBoolean(handle: Long, property: String): Boolean? {
        val core = core(handle)
        return synchronized(core) {
            when (property) {
                "pause" -> core.paused
                "eof-reached" -> if (core.loaded) core.eof else null
                "seekable" -> if (core.loaded) core.duration != null else null
                else -> core.strings[property]?.let { it == "yes" }
            }
        }
    }

    fun getPropertyLong(handle: Long, property: String): Long? {
        val core = core(handle)
        return synchronized(core) {
            val trackField = TRACK_ID.matchEntire(property)
            when {
                property == "track-list/count" -> core.tracks.size.toLong()
                trackField != null -> core.tracks.getOrNull(trackField.groupValues[1].toInt())?.id
                property == "vid" -> core.vid
                property == "aid" -> core.aid
                property == "sid" -> core.sid
                else -> core.strings[property]?.toLongOrNull()
            }
        }
    }

    fun getPropertyDouble(handle: Long, property: String): Double? {
        val core = core(handle)
        return synchronized(core) {
            when (property) {
                "time-pos" -> if (core.loaded) position(core) else null
                "duration" -> if (core.loaded) core.duration else null
                "speed" -> core.speed
                "volume" -> core.volume
                "sub-delay" -> core.subDelay
                else -> core.strings[property]?.toDoubleOrNull()
            }
        }
    }

    fun getPropertyString(handle: Long, property: String): String? {
        val core = core(handle)
        return synchronized(core) {
            val trackField = TRACK_FIELD.matchEntire(property)
            if (trackField != null) {
                val track = core.tracks.getOrNull(trackField.groupValues[1].toInt()) ?: return@synchronized null
                return@synchronized when (trackField.groupValues[2]) {
                    "type" -> track.type
                    "id" -> track.id.toString()
                    "title" -> track.title
                    "lang" -> track.lang
                    "codec" -> track.codec
                    else -> null
                }
            }
            when (property) {
                "path" -> core.path
                else -> core.strings[property]
            }
        }
    }

    fun setPropertyBoolean(handle: Long, property: String, value: Boolean) {
        val core = core(handle)
        synchronized(core) {
            if (property == "pause") {
                if (core.paused == value) return
                // The position is re-based so time stops (or restarts) at the current point.
                core.basePos = position(core)
                core.baseAtNanos = System.nanoTime()
                core.paused = value
            } else {
                core.strings[property] = if (value) "yes" else "no"
            }
        }
        core.thread.execute { notifyProperty(core, property) }
    }

    fun setPropertyLong(handle: Long, property: String, value: Long) {
        val core = core(handle)
        synchronized(core) {
            // A negative track id switches that track type off, as "no" does in mpv.
            val id = value.takeIf { it >= 0 }
            when (property) {
                "vid" -> core.vid = id
                "aid" -> core.aid = id
                "sid" -> core.sid = id
                else -> core.strings[property] = value.toString()
            }
        }
        core.thread.execute { notifyProperty(core, property) }
    }

    fun setPropertyDouble(handle: Long, property: String, value: Double) {
        val core = core(handle)
        synchronized(core) {
            when (property) {
                "speed" -> {
                    core.basePos = position(core)
                    core.baseAtNanos = System.nanoTime()
                    core.speed = value
                }
                "volume" -> core.volume = value
                "sub-delay" -> core.subDelay = value
                else -> core.strings[property] = value.toString()
            }
        }
        core.thread.execute { notifyProperty(core, property) }
    }

    fun setPropertyString(handle: Long, property: String, value: String) {
        val core = core(handle)
        // The value only goes into the string map. Writing pause, speed, vid or similar properties
        // as strings changes neither playback nor what the typed getters return for those names,
        // whereas mpv parses a string for any property.
        core.strings[property] = value
        core.thread.execute { notifyProperty(core, property) }
    }

    // Sends a PROPERTY_CHANGE for an observed property, in the format it was observed with.
    private fun notifyProperty(core: Core, property: String) {
        // Only FLAG and DOUBLE observations carry a value. Any other format, such as an observed
        // int64 or string property, gets the value-less callback, while mpv delivers the value in
        // the observed format. Observing a property sends no initial event here, unlike mpv.
        val format = core.observed[property] ?: return
        val handle = core.id
        when (format) {
            MpvFormat.FLAG -> getPropertyBoolean(handle, property)?.let { v -> emit(core) { it.eventProperty(property, v) } }
            MpvFormat.DOUBLE -> getPropertyDouble(handle, property)?.let { v -> emit(core) { it.eventProperty(property, v) } }
            else -> emit(core) { it.eventProperty(property) }
        }
    }

    private fun emitEndFile(core: Core, reason: Int, error: Int) {
        emit(core) { it.event(MpvEvent.END_FILE) }
        emit(core) { it.endFile(reason, error) }
    }

    private fun log(core: Core, prefix: String, level: Int, text: String) {
        core.logObservers.forEach { runCatching { it.logMessage(prefix, level, text) } }
    }

    private inline fun emit(core: Core, block: (EventObserver) -> Unit) {
        core.observers.forEach { runCatching { block(it) } }
    }
}
