/*
 * Fetches this device's signed P2P pilot configuration, checks it, and installs it into
 * MediaRouteManager, leaving P2P off whenever any step fails. refresh() first makes sure a device
 * credential exists, then fetches the config with per-request auth headers, enrolling again once
 * if the credential is rejected. The raw body's signature is checked, then its timing, platform
 * and version, and then the media-route settings are parsed. Discovery data, P2P config, route
 * config and proxy health are published before the signature version and nonce are saved and the
 * version is acknowledged. One preferences file holds the credential, the install id and the
 * signature replay state.
 */
package com.cyvilix.v3.player

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.cyvilix.v3.networking.AppDns
import com.cyvilix.v3.networking.ServiceDiscoveryManager
import com.cyvilix.v3.networking.ServiceId
import com.cyvilix.v3.networking.SignedConfigVerifier
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class P2pPilotConfigClient(private val context: Context) {
    private val http = OkHttpClient.Builder().dns(AppDns.dynamic).callTimeout(8, TimeUnit.SECONDS).build()
    /**
     * Holds the keys install, device, token, signature_version and signature_nonces, which the
     * methods below share.
     */
    private val prefs = context.getSharedPreferences("p2p_device_auth", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Blocks the calling thread on network calls. Every throwable from the network, parsing, a
     * `!!` on a missing key or an error() call lands in the catch block, so the result is true
     * only if every step succeeded.
     */
    fun refresh(): Boolean = try {
        ensureCredential()
        fun fetchSigned(): Pair<String, SignedConfigVerifier.Headers> {
            var resp = http.newCall(auth("${base()}/p2p-config").get().build()).execute()
            // Re-enroll once when the stored device credential is rejected
            if (resp.code == 401 || resp.code == 403) {
                // Closes the rejected response so its connection is released before the retry.
                resp.close()
                // The install id is cleared as well, so enrolling again sends a fresh UUID.
                clearCredential()
                ensureCredential()
                // This retry is not repeated: a second 401 or 403 fails the check below.
                resp = http.newCall(auth("${base()}/p2p-config").get().build()).execute()
            }
            return resp.use {
                check(it.isSuccessful) { "HTTP ${it.code}" }
                // The same raw string is later both verified and parsed, so the JSON that is read
                // is exactly the text whose signature was checked.
                it.body.string() to SignedConfigVerifier.Headers(
                    alg   = it.header("X-IZ-Sig-Alg"),
                    kid   = it.header("X-IZ-Sig-Kid"),
                    iat   = it.header("X-IZ-Sig-Iat"),
                    exp   = it.header("X-IZ-Sig-Exp"),
                    ver   = it.header("X-IZ-Sig-Ver"),
                    nonce = it.header("X-IZ-Sig-Nonce"),
                    value = it.header("X-IZ-Sig")
                )
            }
        }
        val (raw, h) = fetchSigned()
        val seenNonces = recentSignatureNonces()
        // minVersion is the last accepted signature version, 0 on first run; any result other than
        // Valid is turned into an error.
        val valid = SignedConfigVerifier.verify(
            raw,
            h,
            nowSeconds = System.currentTimeMillis() / 1000,
            minVersion = prefs.getLong("signature_version", 0L),
            isReplay = { seenNonces.contains(it) }
        ) as? SignedConfigVerifier.Result.Valid ?: error("p2p_config_signature_invalid")
        val c = json.parseToJsonElement(raw).jsonObject
        val now = System.currentTimeMillis()
        val exp = Instant.parse(c.getValue("expiresAt").jsonPrimitive.content).toEpochMilli()
        val upd = Instant.parse(c.getValue("updatedAt").jsonPrimitive.content).toEpochMilli()
        // Allows two minutes of clock skew: an updatedAt 90 s ahead passes, one 150 s ahead is
        // refused.
        if (upd > now + 120_000) error("future_config")
        // An expiry equal to the current millisecond already counts as expired.
        if (exp <= now) error("expired_config")
        val platforms = (c["allowedPlatforms"] as? JsonArray)
            ?.map { it.jsonPrimitive.content }?.toSet() ?: error("platforms_missing")
        if ("android_mobile" !in platforms) error("platform_not_allowed")
        // A missing key throws a NullPointerException, and a non-numeric value also throws; both
        // reach the catch block.
        val version = c["configurationVersion"]!!.jsonPrimitive.long
        if (version <= 0) error("configuration_version_invalid")

        // Parse MediaRouteConfig before constructing P2pPilotConfig
        val mediaRoutesJson = c["mediaRoutes"] as? JsonObject
        // Yields null when mediaRoutes is absent or is not an object.
        val routeConfig = parseMediaRoutes(mediaRoutesJson)

        val config = P2pPilotConfig(
            p2pEnabled = c["p2pEnabled"]!!.jsonPrimitive.boolean,
            allowedLiveChannelIds = c["allowedLiveChannelIds"]!!.jsonArray.map { it.jsonPrimitive.content }.toSet(),
            emergencyDisable = c["emergencyDisable"]!!.jsonPrimitive.boolean,
            configurationVersion = version,
            updatedAtEpochMs = upd,
            expiresAtEpochMs = exp,
            allowedPlatforms = platforms
        )

        // Publish discovery snapshot from the same signed config response
        ServiceDiscoveryManager.parseAndInstall(c)

        // A false return is turned into stale_config, and the catch block then clears the P2P
        // config.
        if (!MediaRouteManager.updateP2pConfig(config)) error("stale_config")
        MediaRouteManager.setRouteConfig(routeConfig)
        // Health-probe the proxy endpoints (best-effort, fail-open); skipped when no route config was sent.
        if (routeConfig != null) {
            try {
                // Probes primary then secondary; if either probe throws, neither health result is
                // recorded.
                val checker = ProxyHealthChecker()
                MediaRouteManager.updateProxyHealth(mapOf(
                    MediaRoute.PROXY_PRIMARY   to checker.probe(routeConfig.proxyPrimary),
                    MediaRoute.PROXY_SECONDARY to checker.probe(routeConfig.proxySecondary)
                ))
            } catch (_: Throwable) { /* fail open */ }
        }
        // Saved only after installation succeeds; a missing nonce becomes blank and is not added
        // to the set.
        rememberSignature(valid.ver, h.nonce.orEmpty())
        // If the ack call throws, the catch block still clears the config that was just installed.
        ack(config.configurationVersion)
        true
    } catch (e: Throwable) {
        Log.w("P2pPilotConfig", "P2P config refused; P2P stays off: ${e.message ?: e.javaClass.simpleName}")
        MediaRouteManager.clearP2pConfig()
        false
    }

    /**
     * Fills unset fields with defaults. Proxy flags default to off, while failover stays on unless
     * the value is exactly false. Timeouts and breaker values are clamped: p2pTimeoutMs 5000
     * becomes 10000 and an absent one becomes 15000, and failureThreshold 0 becomes 1.
     */
    private fun parseMediaRoutes(o: JsonObject?): MediaRouteConfig? {
        if (o == null) return null
        val breaker = o["circuitBreaker"] as? JsonObject
        val primary = parseProxy(o, "proxyPrimary")
        val secondary = parseProxy(o, "proxySecondary")
        return MediaRouteConfig(
            proxyPrimaryEnabled = primary.enabled,
            proxySecondaryEnabled = secondary.enabled,
            directEmergencyEnabled = o["directEmergencyEnabled"]?.jsonPrimitive?.booleanOrNull == true,
            order = (o["order"] as? JsonArray)?.mapNotNull {
                // Drops unknown names and non-primitive entries, so ["PROXY_PRIMARY","X"] yields
                // [PROXY_PRIMARY]; an order that ends up empty falls back to DEFAULT_ORDER.
                runCatching { MediaRoute.valueOf(it.jsonPrimitive.content) }.getOrNull()
            }?.ifEmpty { null } ?: MediaRouteConfig.DEFAULT_ORDER,
            p2pTimeoutMs = o["p2pTimeoutMs"]?.jsonPrimitive?.longOrNull?.coerceIn(10_000, 30_000) ?: 15_000L,
            proxyPrimaryTimeoutMs = primary.timeoutMs,
            proxySecondaryTimeoutMs = secondary.timeoutMs,
            proxyPrimary = primary,
            proxySecondary = secondary,
            proxyFailoverEnabled = o["proxyFailoverEnabled"]?.jsonPrimitive?.booleanOrNull != false,
            circuitBreaker = CircuitBreakerConfig(
                failureThreshold = breaker?.get("failureThreshold")?.jsonPrimitive?.intOrNull?.coerceIn(1, 10) ?: 3,
                openDurationMs = breaker?.get("openDurationMs")?.jsonPrimitive?.longOrNull?.coerceIn(5_000, 300_000) ?: 60_000L
            )
        )
    }

    private fun parseProxy(o: JsonObject, key: String): ProxyEndpointConfig {
        // A missing or non-object entry gives all defaults: disabled, empty baseUrl, 12000 ms,
        // "/health" and weight 100; timeoutMs 500 is raised to 1000 and weight 0 to 1.
        val p = o[key] as? JsonObject ?: JsonObject(emptyMap())
        return ProxyEndpointConfig(
            enabled = p["enabled"]?.jsonPrimitive?.booleanOrNull == true,
            baseUrl = p["baseUrl"]?.jsonPrimitive?.content ?: "",
            timeoutMs = p["timeoutMs"]?.jsonPrimitive?.longOrNull?.coerceIn(1_000, 30_000) ?: 12_000L,
            healthPath = p["healthPath"]?.jsonPrimitive?.content ?: "/health",
            weight = p["weight"]?.jsonPrimitive?.intOrNull?.coerceIn(1, 100) ?: 100
        )
    }

    /**
     * Does nothing while a token is stored. The enroll request carries no auth headers, and it
     * reuses the stored install id unless clearCredential removed it.
     */
    private fun ensureCredential() {
        if (prefs.getString("token", null) != null) return
        val install = prefs.getString("install", null) ?: UUID.randomUUID()
            .toString().also { prefs.edit().putString("install", it).apply() }
        val body = buildJsonObject {
            put("platform", "android_mobile")
            put("installId", install)
        }.toString().toRequestBody(JSON)
        val obj = http.newCall(Request.Builder().url("${base()}/devices/enroll").post(body).build())
            .execute().use { check(it.isSuccessful) { "enroll" }; json.parseToJsonElement(it.body.string()).jsonObject }
        // Runs only after both fields are read, so a response missing either stores nothing;
        // apply() makes the values visible in memory at once for the auth() call that follows.
        prefs.edit()
            .putString("device", obj["deviceId"]!!.jsonPrimitive.content)
            .putString("token", obj["deviceToken"]!!.jsonPrimitive.content)
            .apply()
    }

    private fun clearCredential() {
        prefs.edit().remove("device").remove("token").remove("install").apply()
    }

    /**
     * Copies the set, since Android forbids changing the instance returned by getStringSet.
     */
    private fun recentSignatureNonces(): Set<String> =
        prefs.getStringSet("signature_nonces", emptySet())?.toSet().orEmpty()

    private fun rememberSignature(version: Long, nonce: String) {
        val nonces = recentSignatureNonces().toMutableSet()
        if (nonce.isNotBlank()) nonces.add(nonce)
        // Evicts whichever nonce iterates first until at most 64 remain, so adding a 65th removes
        // exactly one.
        while (nonces.size > SIGNATURE_NONCE_CAPACITY) nonces.remove(nonces.first())
        prefs.edit().putLong("signature_version", version).putStringSet("signature_nonces", nonces).apply()
    }

    private fun auth(url: String): Request.Builder {
        // A missing device id gives an empty header instead of failing.
        val device = prefs.getString("device", "")!!
        // Removing the dashes from the UUID leaves 32 hex characters.
        val nonce = UUID.randomUUID().toString().replace("-", "")
        return Request.Builder().url(url)
            .header("Authorization", "Device ${prefs.getString("token", "")}")
            .header("X-Device-Id", device)
            .header("X-Request-Timestamp", System.currentTimeMillis().toString())
            .header("X-Request-Nonce", nonce)
    }

    private fun ack(v: Long) {
        val body = buildJsonObject { put("configurationVersion", v) }.toString().toRequestBody(JSON)
        // The response is closed without checking its status, so a non-2xx ack does not fail
        // refresh().
        http.newCall(auth("${base()}/p2p-config/ack").post(body).build()).execute().close()
    }

    /**
     * Resolved on every call, so a discovery snapshot installed during refresh() already affects
     * the later ack.
     */
    private fun base(): String = "${ServiceDiscoveryManager.baseUrl(ServiceId.CONFIG_API)}/api/client"

    companion object {
        private val JSON = "application/json".toMediaType()
        private const val SIGNATURE_NONCE_CAPACITY = 64
    }
}
