package com.cyvilix.v3.networking

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.OkHttpClient

/**
 * Façade over [ServiceResolver] with static bootstrap fallbacks. This object
 * does not verify any signature itself.
 */
object ServiceDiscoveryManager {
    private val resolver = ServiceResolver()

    // Bootstrap values used when no discovery config resolves the service.
    private val bootstrap = mapOf(
        ServiceId.ADMIN_API to "https://admin.streaming.example",
        ServiceId.CONFIG_API to "https://admin.streaming.example",
        ServiceId.HOME_API to "https://admin.streaming.example",
        ServiceId.UPDATE_API to "https://admin.streaming.example",
        ServiceId.TELEMETRY_API to "https://admin.streaming.example",
    )

    internal fun installSigned(config: DiscoveryConfig): Boolean = resolver.install(config)

    /**
     * Parse the `serviceDiscovery` block of [root] and, if structurally valid and
     * within its validity window, install it. No signature verification is done here.
     */
    fun parseAndInstall(root: JsonObject, nowEpochSec: Long = System.currentTimeMillis() / 1000): Boolean {
        val sd = root["serviceDiscovery"] as? JsonObject ?: return false
        // A missing or non-integer version, issuedAt or expiresAt rejects the whole block.
        val version = sd["version"]?.jsonPrimitive?.longOrNull ?: return false
        val issuedAt = sd["issuedAt"]?.jsonPrimitive?.longOrNull ?: return false
        val expiresAt = sd["expiresAt"]?.jsonPrimitive?.longOrNull ?: return false
        // Allows issuedAt up to 120 s ahead of now for clock skew; an expiresAt equal to now
        // already counts as expired.
        if (issuedAt > nowEpochSec + 120 || expiresAt <= nowEpochSec) return false
        val servicesObj = sd["services"] as? JsonObject ?: return false
        val services = mutableMapOf<ServiceId, ServiceDefinition>()
        for ((key, value) in servicesObj) {
            val id = serviceId(key) ?: continue // skip unknown service keys
            val obj = value as? JsonObject ?: continue
            // Non-integer entries are dropped; only a missing or non-array field defaults to
            // {443}, so [] yields an empty set.
            val ports = (obj["allowedPorts"] as? JsonArray)?.mapNotNull {
                it.jsonPrimitive.intOrNull
            }?.toSet() ?: setOf(443)
            // Priority is the index in the raw array, so rejected hosts leave gaps, e.g. [bad, a]
            // gives a priority 1. The port is fixed at 443 here.
            val hosts = (obj["hosts"] as? JsonArray)?.mapIndexedNotNull { idx, h ->
                ServiceResolver.normalizeHost(h.jsonPrimitive.content)
                    ?.let { ServiceHost(it, idx, 443) }
            } ?: emptyList()
            // enabled and httpsOnly default to true unless explicitly false; ttlSeconds defaults
            // to 300 and is clamped, e.g. 10 becomes 30 and 7200 becomes 3600.
            services[id] = ServiceDefinition(
                enabled = obj["enabled"]?.jsonPrimitive?.booleanOrNull != false,
                hosts = hosts,
                httpsOnly = obj["httpsOnly"]?.jsonPrimitive?.booleanOrNull != false,
                allowedPorts = ports,
                ttlSeconds = (obj["ttlSeconds"]?.jsonPrimitive?.longOrNull ?: 300L).coerceIn(30, 3600),
            )
        }
        // If every service key was skipped, a config with an empty services map is still
        // installed.
        return installSigned(DiscoveryConfig(
            version = version, issuedAtEpochSec = issuedAt, expiresAtEpochSec = expiresAt, services = services.toMap()))
    }

    private fun serviceId(key: String): ServiceId? = when (key) {
        "adminApi" -> ServiceId.ADMIN_API
        "configApi" -> ServiceId.CONFIG_API
        "homeApi" -> ServiceId.HOME_API
        "updateApi" -> ServiceId.UPDATE_API
        "telemetryApi" -> ServiceId.TELEMETRY_API
        "proxyPrimary" -> ServiceId.PROXY_PRIMARY
        "proxySecondary" -> ServiceId.PROXY_SECONDARY
        "superPeer" -> ServiceId.SUPER_PEER
        else -> null
    }

    /**
     * Base URL for [service], or the static bootstrap fallback if unresolved. A start may point the
     * bootstrap at its own server with the [BOOTSTRAP_PROPERTY] system property; replies stay signed.
     */
    fun baseUrl(service: ServiceId): String? =
        resolver.resolve(service)?.baseUrl ?: bootstrap[service]?.let { System.getProperty(BOOTSTRAP_PROPERTY) ?: it }

    const val BOOTSTRAP_PROPERTY = "cyvilix.bootstrapApi"

    /** Invalidate the resolution of [service]. */
    fun invalidate(service: ServiceId) {
        resolver.invalidate(service)
    }

    /**
     * OkHttp client with redirects disabled, using [AppDns.dynamic], or the
     * resolver's validating DNS once [service] is resolved.
     */
    fun client(service: ServiceId): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .dns(AppDns.dynamic)
            .followRedirects(false)
            .followSslRedirects(false)
        val resolution = resolver.resolve(service)
        if (resolution != null) builder.dns(resolver.validatingDns(service))
        return builder.build()
    }
}
