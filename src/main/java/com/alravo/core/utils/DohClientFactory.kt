/*
 * Builds a new client for the DoH lookups of its owner. It resolves through Dns.SYSTEM, so its own
 * lookups never pass through the owner. Connect, read and write use the owner's timeoutSeconds,
 * read when it is invoked.
 */
package com.alravo.core.utils

import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.OkHttpClient

internal class DohClientFactory(private val owner: CachingFallbackDns) : () -> OkHttpClient {
    override fun invoke(): OkHttpClient {
        return OkHttpClient.Builder()
            .dns(Dns.SYSTEM)
            .connectTimeout(owner.config.timeoutSeconds, TimeUnit.SECONDS)
            .readTimeout(owner.config.timeoutSeconds, TimeUnit.SECONDS)
            .writeTimeout(owner.config.timeoutSeconds, TimeUnit.SECONDS)
            .build()
    }
}
