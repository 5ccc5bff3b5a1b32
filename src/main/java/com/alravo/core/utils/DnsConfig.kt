package com.alravo.core.utils

import com.alravo.core.utils.CachingFallbackDns.DoHFormat
import com.alravo.core.utils.CachingFallbackDns.DoHProvider
import okhttp3.Dns

/**
 * Configuration for DNS resolution.
 *
 * @property primaryDns Primary DNS resolver to try first (defaults to system DNS)
 * @property dohProviders DoH providers to query
 * @property dohFormat DoH request format
 * @property cacheTtlSeconds How long to cache resolved addresses (default: 600s/10min)
 * @property timeoutSeconds Timeout for DNS queries in seconds (default: 5s)
 * @property blacklistedIps Set of IP addresses to always filter out (e.g. 0.0.0.0)
 * @property allowNonPublicIpFallback Whether to allow private/local IP addresses when no public IPs are available
 */
@Suppress("unused")
class DnsConfig(
    val primaryDns: Dns = Dns.SYSTEM,
    val dohProviders: List<DoHProvider> = listOf(
        DoHProvider.CLOUDFLARE,
        DoHProvider.ALIBABA,
        DoHProvider.QUAD9,
        DoHProvider.OPENDNS,
        DoHProvider.NEXTDNS
    ),
    val dohFormat: DoHFormat = DoHFormat.WIRE,

    val cacheTtlSeconds: Long = 600, // 10 minutes
    val timeoutSeconds: Long = 5,
    val blacklistedIps: Set<String> = setOf("", "0.0.0.0", "", "::1", "::"),
    val allowNonPublicIpFallback: Boolean = true
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DnsConfig) return false
        return primaryDns == other.primaryDns &&
                dohProviders == other.dohProviders &&
                dohFormat == other.dohFormat &&
                cacheTtlSeconds == other.cacheTtlSeconds &&
                timeoutSeconds == other.timeoutSeconds &&
                blacklistedIps == other.blacklistedIps &&
                allowNonPublicIpFallback == other.allowNonPublicIpFallback
    }

    override fun hashCode(): Int {
        var result = primaryDns.hashCode()
        result = result * 31 + dohProviders.hashCode()
        result = result * 31 + dohFormat.hashCode()
        result = result * 31 + true.hashCode() // tryPrimaryFirst
        result = result * 31 + cacheTtlSeconds.hashCode()
        result = result * 31 + timeoutSeconds.hashCode()
        result = result * 31 + false.hashCode() // enableLogging
        result = result * 31 + false.hashCode() // filterPrivateIps
        result = result * 31 + blacklistedIps.hashCode()
        result = result * 31 + true.hashCode() // useStaleCacheOnFailure
        result = result * 31 + allowNonPublicIpFallback.hashCode()
        return result
    }

    override fun toString(): String {
        return "Config(primaryDns=$primaryDns, dohProviders=$dohProviders, " +
                "dohFormat=$dohFormat, tryPrimaryFirst=true, " +
                "cacheTtlSeconds=$cacheTtlSeconds, timeoutSeconds=$timeoutSeconds, " +
                "enableLogging=false, filterPrivateIps=false, " +
                "blacklistedIps=$blacklistedIps, useStaleCacheOnFailure=true, " +
                "allowNonPublicIpFallback=$allowNonPublicIpFallback)"
    }

    companion object {
        @JvmField
        val DEFAULT_BLACKLISTED_IPS: Set<String> = setOf("", "0.0.0.0", "", "::1", "::")
    }
}
