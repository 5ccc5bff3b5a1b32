// Stand-in for the app's config API (see README): device enrollment, the P2P pilot config with
// its acknowledgement, and the home ranking, under `/api/client`, on the JDK's HttpServer.
// It holds no signing key, so its replies carry no `X-IZ-Sig*` headers: the app verifies them
// against its pinned key and refuses them, keeping its defaults.
//   Start: java -cp <classpath> configapi.ConfigApiServer [port]
//   or in code: ConfigApiServer(allowedLiveChannelIds, mostWatchedMovieIds).start().address,
//   which the `cyvilix.bootstrapApi` system property points the app at.
package configapi

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class ConfigApiServer(
    private val allowedLiveChannelIds: Set<String> = emptySet(),
    private val mostWatchedMovieIds: List<Int> = emptyList(),
) {
    private var server: HttpServer? = null
    private val tokens = ConcurrentHashMap<String, String>()

    /** The paths asked, in order. */
    val requests = CopyOnWriteArrayList<String>()

    val address: String get() = "http://127.0.0.1:${server!!.address.port}"

    fun start(port: Int = 0): ConfigApiServer {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                respond(exchange, 400, """{"error":"${e.message ?: "bad request"}"}""")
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
        requests.add(path)
        when (path) {
            "$BASE/devices/enroll" -> enroll(exchange)
            "$BASE/p2p-config" -> if (authorized(exchange)) respond(exchange, 200, pilotConfig()) else respond(exchange, 401, "{}")
            "$BASE/p2p-config/ack" -> if (authorized(exchange)) {
                val body = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
                (body["configurationVersion"] as? JsonPrimitive)?.longOrNull ?: error("configurationVersion")
                respond(exchange, 200, "{}")
            } else respond(exchange, 401, "{}")
            "$BASE/home" -> respond(exchange, 200, buildJsonObject {
                put("movies", buildJsonArray { mostWatchedMovieIds.forEach { add(buildJsonObject { put("contentId", it.toString()) }) } })
            }.toString())
            else -> respond(exchange, 404, "{}")
        }
    }

    // A device posts its platform and install id and gets an id and a token for later calls.
    private fun enroll(exchange: HttpExchange) {
        val body = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
        val platform = (body["platform"] as? JsonPrimitive)?.contentOrNull ?: error("platform")
        (body["installId"] as? JsonPrimitive)?.contentOrNull ?: error("installId")
        val deviceId = "$platform-${UUID.randomUUID()}"
        val token = UUID.randomUUID().toString()
        tokens[token] = deviceId
        respond(exchange, 200, buildJsonObject {
            put("deviceId", deviceId)
            put("deviceToken", token)
        }.toString())
    }

    private fun authorized(exchange: HttpExchange): Boolean {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Device ")
        return token != null && tokens[token] == exchange.requestHeaders.getFirst("X-Device-Id")
    }

    private fun pilotConfig(): String {
        val now = Instant.now()
        return buildJsonObject {
            put("p2pEnabled", allowedLiveChannelIds.isNotEmpty())
            put("allowedLiveChannelIds", buildJsonArray { allowedLiveChannelIds.forEach { add(JsonPrimitive(it)) } })
            put("emergencyDisable", false)
            put("configurationVersion", 1)
            put("updatedAt", now.toString())
            put("expiresAt", now.plusSeconds(3600).toString())
            put("allowedPlatforms", buildJsonArray { add(JsonPrimitive("android_mobile")) })
        }.toString()
    }

    private fun respond(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        private const val BASE = "/api/client"

        @JvmStatic
        fun main(args: Array<String>) {
            val server = ConfigApiServer().start(args.getOrNull(0)?.toInt() ?: 0)
            println("Config API stand-in: ${server.address} (set -Dcyvilix.bootstrapApi=${server.address})")
        }
    }
}
