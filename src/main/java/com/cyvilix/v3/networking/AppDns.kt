/*
 * Picks how host names are resolved for OkHttp: the system resolver, or DNS-over-HTTPS through one
 * of three public providers. The choice is kept in private shared preferences. Until initialize
 * runs, provider stays PROTECTED; select changes and saves it. The dynamic resolver reads provider
 * on every lookup, tries names in the order DnsProviderPolicy gives, and falls back to system DNS.
 */
package com.cyvilix.v3.networking

import android.content.Context
import android.os.Build
import android.util.Log
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

object AppDns {
    const val SYSTEM = "DNS do sistema"
    const val PROTECTED = "Automático protegido"
    const val CLOUDFLARE = "Cloudflare (1.1.1.1)"
    const val GOOGLE = "Google (8.8.8.8)"
    const val QUAD9 = "Quad9 (9.9.9.9)"
    private const val PREFS = "cyvilix_mobile_network"
    private const val PREF_DNS = "dns"

    val options = listOf(PROTECTED, CLOUDFLARE, GOOGLE, QUAD9, SYSTEM)

    /**
     * Volatile so that lookups on OkHttp threads see a change made by select.
     */
    @Volatile
    var provider = PROTECTED
        private set

    /**
     * Shared by all three DoH resolvers, with short timeouts that bound each provider attempt
     * before the next one is tried.
     */
    private val bootstrapClient by lazy {
        OkHttpClient.Builder()
            .dns(Dns.SYSTEM)
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .callTimeout(4, TimeUnit.SECONDS)
            .build()
    }
    /**
     * The bootstrap addresses let the DoH endpoint be reached without first resolving its own host
     * name.
     */
    private val cloudflare by lazy { doh("https://cloudflare-dns.com/dns-query", "1.1.1.1", "1.0.0.1") }
    private val google by lazy { doh("https://dns.google/dns-query", "8.8.8.8", "8.8.4.4") }
    private val quad9 by lazy { doh("https://dns.quad9.net/dns-query", "9.9.9.9", "149.112.112.112") }

    /**
     * API 25 and below always use system DNS.
     */
    val dynamic = Dns { host ->
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 || provider == SYSTEM) {
            Dns.SYSTEM.lookup(host)
        } else {
            var lastFailure: Throwable? = null
            DnsProviderPolicy.orderFor(provider).forEach { name ->
                val resolved = runCatching { resolver(name).lookup(host) }
                resolved.onFailure { lastFailure = it }
                // A provider that returns an empty list counts like a failure, so the loop moves
                // on to the next name.
                resolved.getOrNull()?.takeIf(List<InetAddress>::isNotEmpty)?.let { return@Dns it }
            }
            // Every provider in the order failed or returned nothing: fall back to the system resolver,
            // reporting the last provider failure if that also fails.
            Dns.SYSTEM.runCatching { lookup(host) }.getOrElse { systemFailure ->
                throw UnknownHostException("protected_dns_failed").apply {
                    // If every provider returned an empty list, lastFailure is null and the system
                    // failure becomes the cause.
                    initCause(lastFailure ?: systemFailure)
                }
            }
        }
    }

    fun initialize(context: Context) {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val stored = preferences.getString(PREF_DNS, null)
        provider = DnsProviderPolicy.normalize(stored)
        // Store the canonical value when normalization changed the saved one.
        if (stored != provider) preferences.edit().putString(PREF_DNS, provider).apply()
        Log.i("IZ_DNS", "provider=${DnsProviderPolicy.telemetryName(provider)}")
    }

    /**
     * The value is normalized before it is stored, and apply writes it asynchronously.
     */
    fun select(context: Context, value: String) {
        provider = DnsProviderPolicy.normalize(value)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_DNS, provider)
            .apply()
        Log.i("IZ_DNS", "provider=${DnsProviderPolicy.telemetryName(provider)}")
    }

    /**
     * Any name other than the three DoH providers resolves through Dns.SYSTEM.
     */
    private fun resolver(name: String): Dns = when (name) {
        CLOUDFLARE -> cloudflare
        GOOGLE -> google
        QUAD9 -> quad9
        else -> Dns.SYSTEM
    }

    private fun doh(url: String, vararg bootstrap: String): Dns =
        DnsOverHttps.Builder()
            .client(bootstrapClient)
            .url(url.toHttpUrl())
            .bootstrapDnsHosts(bootstrap.map(InetAddress::getByName))
            .build()
}
