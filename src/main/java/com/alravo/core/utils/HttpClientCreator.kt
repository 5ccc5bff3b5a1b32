/*
 * Builds a plain OkHttpClient whose DNS is a CachingFallbackDns. Its primaryDns is Dns.SYSTEM, and
 * it has five DoH providers in the order listed, the wire format, a cache TTL of 600 seconds, a
 * timeout of 5 seconds and the default blacklisted IPs. Each invoke makes a new resolver and a new
 * client, so their caches are not shared.
 */
package com.alravo.core.utils

import okhttp3.Dns
import okhttp3.OkHttpClient

internal object HttpClientCreator : () -> OkHttpClient {
    override fun invoke(): OkHttpClient {
        val fallbackDns = CachingFallbackDns(
            DnsConfig(
                primaryDns = Dns.SYSTEM,
                dohProviders = mutableListOf(
                    CachingFallbackDns.DoHProvider.CLOUDFLARE,
                    CachingFallbackDns.DoHProvider.ALIBABA,
                    CachingFallbackDns.DoHProvider.QUAD9,
                    CachingFallbackDns.DoHProvider.OPENDNS,
                    CachingFallbackDns.DoHProvider.NEXTDNS
                ),
                dohFormat = CachingFallbackDns.DoHFormat.WIRE,
                cacheTtlSeconds = 600,
                timeoutSeconds = 5,
                blacklistedIps = DnsConfig.DEFAULT_BLACKLISTED_IPS,
                false,
            )
        )

        return OkHttpClient.Builder()
            .dns(fallbackDns)
            .build()
    }
}
