/*
 * Builds one OkHttp client that resolves hosts through CachingFallbackDns with Dns.SYSTEM as
 * primaryDns, five DoH providers in wire format, a 600-second cache and a 5-second timeout. It
 * also turns on retryOnConnectionFailure. The companion holds a shared holder reference.
 */
package com.alravo.core.utils

import com.alravo.core.utils.CachingFallbackDns.DoHFormat
import com.alravo.core.utils.CachingFallbackDns.DoHProvider

import okhttp3.Dns
import okhttp3.OkHttpClient

internal class OkHttpClientHolder {
    val client: OkHttpClient

    init {
        // Every argument equals a DnsConfig default, so this config compares equal to DnsConfig().
        val builder = OkHttpClient.Builder()
            .dns(
                CachingFallbackDns(
                    DnsConfig(
                        primaryDns = Dns.SYSTEM,
                        dohProviders = mutableListOf(
                            DoHProvider.CLOUDFLARE,
                            DoHProvider.ALIBABA,
                            DoHProvider.QUAD9,
                            DoHProvider.OPENDNS,
                            DoHProvider.NEXTDNS
                        ),
                        dohFormat = DoHFormat.WIRE,
                        cacheTtlSeconds = 600, // 10 minutes
                        timeoutSeconds = 5,
                        blacklistedIps = DnsConfig.DEFAULT_BLACKLISTED_IPS,
                        allowNonPublicIpFallback = true
                    )
                )
            )
            .apply { retryOnConnectionFailure(true) }

        // The client is built once for each holder, when the holder is constructed.
        client = builder.build()
    }

    companion object {
        /**
         * Volatile makes a holder that one thread stores visible to readers on other threads.
         */
        @Volatile
        var instance: OkHttpClientHolder? = null
    }
}
