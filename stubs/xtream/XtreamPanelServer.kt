// Stand-in for an Xtream Codes panel server (see README): the `player_api.php` login and catalogue
// actions, `get_series_info`, and `/live|movie|series/USER/PASS/ID.ext` served as small HLS
// playlists with their segments. Everything comes from a catalogue JSON file given at start
// (sample: stubs/xtream/sample-catalog.json). Runs on the JDK's HttpServer.
//   Start: java -cp <classpath> xtream.XtreamPanelServer [port] [catalogue.json]
//   or in code: XtreamPanelServer.start(port, File(catalogue)).address
package xtream

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class XtreamPanelServer(private val catalog: JsonObject) {
    private var server: HttpServer? = null

    /** The address a user types into the app's form, e.g. http://127.0.0.1:8080. */
    val address: String get() = "http://127.0.0.1:${server!!.address.port}"

    fun start(port: Int = 0): XtreamPanelServer {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                respond(exchange, 500, "text/plain", (e.message ?: "error").toByteArray())
            }
        }
        http.start()
        server = http
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        if (path == "/player_api.php") {
            val query = parseQuery(exchange.requestURI.rawQuery)
            val body = playerApi(query)
            if (body == null) {
                respond(exchange, 401, JSON, """{"user_info":{"auth":0}}""".toByteArray())
            } else {
                respond(exchange, 200, JSON, body.toString().toByteArray())
            }
            return
        }
        val media = MEDIA_PATH.matchEntire(path)
        if (media == null) {
            respond(exchange, 404, "text/plain", "not found".toByteArray())
            return
        }
        val (kind, user, pass, file) = media.destructured
        if (findUser(decode(user), decode(pass)) == null) {
            respond(exchange, 401, "text/plain", "unauthorized".toByteArray())
            return
        }
        // Every media path that is not NAME_SEQ.ts gets an HLS playlist, whatever its extension. A
        // real panel sends a live .ts request as a continuous MPEG-TS stream and a movie as its
        // file.
        val segment = SEGMENT_FILE.matchEntire(file)
        val id = segment?.groupValues?.get(1) ?: file.substringBeforeLast('.')
        if (!mediaExists(kind, id)) {
            respond(exchange, 404, "text/plain", "not found".toByteArray())
            return
        }
        if (segment != null) {
            respond(exchange, 200, "video/mp2t", tsSegment(kind, id, segment.groupValues[2].toLong()))
        } else {
            respond(exchange, 200, "application/vnd.apple.mpegurl", hlsPlaylist(kind, id).toByteArray())
        }
    }

    /** Null when the user is unknown or the password is wrong (answered 401), except the login itself. */
    private fun playerApi(query: Map<String, String>): JsonElement? {
        val user = findUser(query["username"].orEmpty(), query["password"].orEmpty())
        val action = query["action"]
        if (action == null) {
            // Login: a panel answers 200 with auth=0 for wrong credentials.
            return if (user == null) buildJsonObject { put("user_info", buildJsonObject { put("auth", 0) }) } else login(user)
        }
        if (user == null) return null
        val categoryId = query["category_id"]
        return when (action) {
            "get_live_categories" -> JsonArray(list("live_categories"))
            "get_vod_categories" -> JsonArray(list("vod_categories"))
            "get_series_categories" -> JsonArray(list("series_categories"))
            "get_live_streams" -> inCategory(list("live_streams"), categoryId)
            "get_vod_streams" -> inCategory(list("vod_streams"), categoryId)
            "get_series" -> inCategory(list("series"), categoryId)
            "get_series_info" -> seriesInfo(query["series_id"].orEmpty())
            // Unknown actions get an empty list, as panels do.
            else -> JsonArray(emptyList())
        }
    }

    private fun login(user: JsonObject): JsonObject {
        val now = System.currentTimeMillis() / 1000
        val port = server!!.address.port
        return buildJsonObject {
            put("user_info", JsonObject(user + mapOf(
                "auth" to JsonPrimitive(1),
                "message" to JsonPrimitive(""),
                "active_cons" to JsonPrimitive("0"),
                "allowed_output_formats" to JsonArray(listOf(JsonPrimitive("m3u8"), JsonPrimitive("ts"))),
            )))
            put("server_info", buildJsonObject {
                put("url", "127.0.0.1")
                put("port", port.toString())
                put("https_port", "")
                put("server_protocol", "http")
                put("timezone", "UTC")
                put("timestamp_now", now)
            })
        }
    }

    private fun seriesInfo(seriesId: String): JsonElement {
        val series = list("series").firstOrNull { it.jsonObject.text("series_id") == seriesId }
            ?: return JsonArray(emptyList())
        val extra = catalog["series_info"]?.jsonObject?.get(seriesId)?.jsonObject
        return buildJsonObject {
            put("seasons", extra?.get("seasons") ?: JsonArray(emptyList()))
            put("info", series)
            put("episodes", extra?.get("episodes") ?: JsonObject(emptyMap()))
        }
    }

    private fun findUser(username: String, password: String): JsonObject? =
        list("users").map { it.jsonObject }.firstOrNull {
            it.text("username") == username && it.text("password") == password
        }

    private fun mediaExists(kind: String, id: String): Boolean = when (kind) {
        "live" -> list("live_streams").any { it.jsonObject.text("stream_id") == id }
        "movie" -> list("vod_streams").any { it.jsonObject.text("stream_id") == id }
        else -> catalog["series_info"]?.jsonObject?.values.orEmpty().any { info ->
            info.jsonObject["episodes"]?.jsonObject?.values.orEmpty().any { season ->
                season.jsonArray.any { it.jsonObject.text("id") == id }
            }
        }
    }

    /**
     * Live playlists are a sliding window over the clock (no end tag); movies and episodes are a
     * fixed list that ends.
     */
    private fun hlsPlaylist(kind: String, id: String): String {
        val live = kind == "live"
        val first = if (live) System.currentTimeMillis() / 1000 / SEGMENT_SECONDS else 0L
        return buildString {
            append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:$SEGMENT_SECONDS\n")
            append("#EXT-X-MEDIA-SEQUENCE:$first\n")
            if (!live) append("#EXT-X-PLAYLIST-TYPE:VOD\n")
            for (sequence in first until first + SEGMENT_COUNT) {
                append("#EXTINF:$SEGMENT_SECONDS.0,\n${id}_$sequence.ts\n")
            }
            if (!live) append("#EXT-X-ENDLIST\n")
        }
    }

    /** A few MPEG-TS packets (sync byte 0x47, 188 bytes each) whose payload names the segment. */
    private fun tsSegment(kind: String, id: String, sequence: Long): ByteArray {
        // Each packet carries only PID 0x100, with no PAT, PMT, audio or video, so a demuxer finds
        // no program in it. It only shows that a segment arrived, whereas a real segment holds
        // decodable media.
        val label = "$kind/$id/$sequence".toByteArray()
        val out = ByteArray(TS_PACKET * TS_PACKETS_PER_SEGMENT) { 0xFF.toByte() }
        for (packet in 0 until TS_PACKETS_PER_SEGMENT) {
            val base = packet * TS_PACKET
            out[base] = 0x47
            out[base + 1] = 0x41 // payload start, PID 0x100
            out[base + 2] = 0x00
            out[base + 3] = (0x10 or (packet and 0x0F)).toByte()
            label.copyInto(out, base + 4)
        }
        return out
    }

    private fun list(key: String): List<JsonElement> = catalog[key]?.jsonArray.orEmpty()

    private fun inCategory(items: List<JsonElement>, categoryId: String?): JsonArray =
        JsonArray(if (categoryId == null) items else items.filter { it.jsonObject.text("category_id") == categoryId })

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            decode(pair.substringBefore('=')) to decode(pair.substringAfter('=', ""))
        }

    private fun decode(value: String) = URLDecoder.decode(value, Charsets.UTF_8)

    private fun respond(exchange: HttpExchange, code: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    companion object {
        private const val JSON = "application/json"
        private const val SEGMENT_SECONDS = 4
        private const val SEGMENT_COUNT = 3
        private const val TS_PACKET = 188
        private const val TS_PACKETS_PER_SEGMENT = 4
        private val MEDIA_PATH = Regex("/(live|movie|series)/([^/]+)/([^/]+)/([^/]+)")
        private val SEGMENT_FILE = Regex("(\\w+)_(\\d+)\\.ts")

        /** Default catalogue, relative to the project directory. */
        const val SAMPLE_CATALOG = "stubs/xtream/sample-catalog.json"

        fun load(catalogFile: File): JsonObject = Json.parseToJsonElement(catalogFile.readText()).jsonObject

        /** Starts a server on [port] (0 = any free port) serving [catalogFile]. */
        fun start(port: Int, catalogFile: File): XtreamPanelServer = XtreamPanelServer(load(catalogFile)).start(port)

        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.getOrNull(0)?.toInt() ?: 0
            val catalog = load(File(args.getOrNull(1) ?: SAMPLE_CATALOG))
            val server = XtreamPanelServer(catalog).start(port)
            val user = catalog["users"]?.jsonArray?.firstOrNull()?.jsonObject
            println("Xtream panel stand-in: ${server.address} (user ${user?.text("username")}, password ${user?.text("password")})")
        }

        private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
    }
}
