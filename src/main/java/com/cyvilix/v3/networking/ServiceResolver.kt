/*
 * Picks one HTTPS base URL for a service from the installed discovery config and caches it.
 * `install` accepts a config that is current and not older, then empties the cache. `resolve`
 * tries up to five hosts in priority order and keeps the first whose resolved addresses are all
 * public. It caches the result and those addresses for a clamped TTL. `validatingDns` gives OkHttp
 * a lookup that re-resolves the host at connect time and fails unless the fresh address set equals
 * the cached one.
 */
package com.cyvilix.v3.networking

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.URI
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Dns

/**
 * Resolves and validates configured service hosts. Nothing is resolved until a
 * config is installed. Cached and fresh destinations must pass the
 * public-address policy before use.
 */
class ServiceResolver(
    private val resolver: AddressResolver = AddressResolver { AppDns.dynamic.lookup(it) },
    private val clock: () -> Long = { System.currentTimeMillis() / 1000 },
) {
    @Volatile private var config: DiscoveryConfig? = null
    private val cache = ConcurrentHashMap<ServiceId, Cached>()

    @Synchronized
    internal fun install(candidate: DiscoveryConfig): Boolean {
        // A config is accepted if it was issued no more than 120 seconds ahead of now and has not
        // expired. Its version must also be at least the current one, or 0 if none is installed,
        // so an equal version reinstalls and clears the cache.
        val now = clock()
        val current = config
        val valid = candidate.issuedAtEpochSec <= now + 120 &&
            candidate.expiresAtEpochSec > now &&
            candidate.version >= (current?.version ?: 0L)
        if (!valid) return false
        config = candidate
        cache.clear()
        return true
    }

    fun invalidate(service: ServiceId) { cache.remove(service) }

    fun resolve(service: ServiceId): DiscoveryResult? {
        val now = clock()
        // A cached entry is reused only while it is unexpired and all its addresses still pass
        // `isPublic`; the returned copy is marked as a cache hit.
        cache[service]?.takeIf { it.expiresAt > now && it.addresses.all(::isPublic) }
            ?.let { return it.result.copy(cacheHit = true) }

        val active = config ?: return null
        if (active.expiresAtEpochSec <= now) return null
        val policy = active.services[service]?.takeIf { it.enabled && it.httpsOnly } ?: return null
        // A TTL of 10 becomes 30 and 7200 becomes 3600.
        val ttl = policy.ttlSeconds.coerceIn(30L, 3600L)
        // Deduplication ignores case and keeps the first listed entry, then sorting by priority
        // happens before the cut to five hosts.
        val hosts = policy.hosts.distinctBy { it.host.lowercase() }.sortedBy { it.priority }.take(5)

        for (candidate in hosts) {
            val host = normalizeHost(candidate.host) ?: continue
            // Only port 443 passes, and only when the policy's allowed ports also list it.
            if (candidate.port !in policy.allowedPorts || candidate.port != 443) continue
            val addresses = try {
                resolver.resolve(host)
            } catch (_: Throwable) {
                continue
            }
            // A single non-public address rejects the whole host.
            if (addresses.isEmpty() || addresses.any { !isPublic(it) }) continue
            val result = DiscoveryResult(service, "https://$host", opaqueHostId(host), false, ttl)
            cache[service] = Cached(result, addresses, now + ttl)
            return result
        }
        return null
    }

    /**
     * OkHttp resolves the origin host immediately before connect. Checking the
     * post-resolution address set here narrows DNS-rebinding races.
     */
    fun validatingDns(service: ServiceId): Dns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            val discovered = resolve(service) ?: throw UnknownHostException("discovery_unavailable")
            val expected = URI(discovered.baseUrl).host
            if (!expected.equals(hostname, ignoreCase = true)) throw UnknownHostException("host_not_allowed")
            // The call to `resolve` above has just read or refilled this entry, which holds the
            // addresses that were checked.
            val validated = cache[service]?.addresses?.toSet() ?: throw UnknownHostException("cache_missing")
            val current = resolver.resolve(hostname)
            if (current.isEmpty() || current.any { !isPublic(it) }) throw UnknownHostException("forbidden_destination")
            // Sets ignore order and duplicates; on a mismatch the entry is dropped so the next
            // `resolve` re-resolves.
            if (current.toSet() != validated) {
                cache.remove(service)
                throw UnknownHostException("dns_rebinding")
            }
            return current
        }
    }

    private data class Cached(val result: DiscoveryResult, val addresses: List<InetAddress>, val expiresAt: Long)

    companion object {
        /**
         * The name must be 1 to 253 characters with at least one dot and a final label of letters
         * only, so single labels and IP literals fail.
         */
        private val HOST = Regex("^(?=.{1,253}$)([a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,63}$")

        fun normalizeHost(value: String): String? {
            val host = value.trim().trimEnd('.').lowercase()
            return host.takeIf(HOST::matches)
        }

        /**
         * The 32-bit hash is read as unsigned, so the hex string never has a minus sign.
         */
        fun opaqueHostId(host: String): String = host.lowercase().hashCode().toUInt().toString(16)

        fun isPublic(address: InetAddress): Boolean {
            if (address.isAnyLocalAddress || address.isLoopbackAddress || address.isLinkLocalAddress ||
                address.isSiteLocalAddress || address.isMulticastAddress
            ) return false
            // Bytes are masked to 0..255 so the range comparisons below work on unsigned values.
            val b = address.address.map { it.toInt() and 0xff }
            // For IPv6, the masks reject fc00::/7 and fe80::/10.
            return when (address) {
                is Inet4Address -> when {
                    b[0] == 0 -> false
                    b[0] == 10 -> false
                    b[0] == 127 -> false
                    b[0] >= 224 -> false
                    b[0] == 169 && b[1] == 254 -> false
                    b[0] == 172 && b[1] in 16..31 -> false
                    b[0] == 192 && b[1] == 168 -> false
                    b[0] == 100 && b[1] in 64..127 -> false
                    b[0] == 198 && b[1] in 18..19 -> false
                    else -> true
                }
                is Inet6Address -> (b[0] and 0xfe) != 0xfc && !(b[0] == 0xfe && (b[1] and 0xc0) == 0x80)
                else -> true
            }
        }
    }
}
