/*
 * Builds one OkHttpClient for stats reporting and keeps it in a process-wide instance, which the
 * synchronized get creates on first use. The client starts from the shared client of
 * HttpClientHolders. An interceptor gives every request a fixed User-Agent plus the key and id
 * headers. Connections go direct and use HTTP/1.1 only, and with a pool of zero idle connections
 * none is kept for reuse. When more than one backup tracker URL is given, a DomainRotator over
 * them is wired in through DomainFailoverInterceptor and exposed as domainRotator.
 */
package com.alravo.core.tracking

import com.alravo.core.utils.CryptoUtils
import com.alravo.core.utils.DomainFailoverInterceptor
import com.alravo.core.utils.DomainRotator
import com.alravo.core.utils.HttpClientHolders
import java.io.IOException
import java.net.Proxy
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response

class StatsHttpClient(token: String, appid: String, backupTrackerUrls: List<String>?) {
    val client: OkHttpClient

    companion object {
        @Volatile
        var instance: StatsHttpClient? = null

        /** The shared stats client, made for the first token and app id that ask for it. */
        @Synchronized
        fun get(token: String, appid: String, backupTrackerUrls: List<String>?): StatsHttpClient =
            instance ?: StatsHttpClient(token, appid, backupTrackerUrls).also { instance = it }

        private fun addAuthHeaders(userAgent: String, token: String, appid: String, chain: Interceptor.Chain): Response {
            val request: Request = chain.request().newBuilder()
                .header("User-Agent", userAgent)
                .header("X-SW-Key", CryptoUtils.xorEncode(token))
                .header("X-SW-ID", appid)
                .build()
            // Any failure further down the chain is printed and rethrown as an IOException, the
            // type OkHttp hands to Callback.onFailure.
            return try {
                chain.proceed(request)
            } catch (e: Exception) {
                e.printStackTrace()
                throw IOException(e.message, e)
            }
        }
    }

    var domainRotator: DomainRotator? = null

    init {
        val builder: OkHttpClient.Builder = HttpClientHolders.getHttpClient().newBuilder()
            .retryOnConnectionFailure(true)
            .addInterceptor { chain ->
                addAuthHeaders("android-native", token, appid, chain)
            }
            .proxy(Proxy.NO_PROXY)
            .readTimeout(30, TimeUnit.SECONDS)
            .connectTimeout(20, TimeUnit.SECONDS)
            .connectionPool(ConnectionPool(0, 5, TimeUnit.MINUTES))
            .protocols(listOf(Protocol.HTTP_1_1))
        // Failover needs at least two URLs; with one or none, domainRotator stays null.
        if ((backupTrackerUrls?.size ?: 0) > 1) {
            val rotator = DomainRotator(backupTrackerUrls!!)
            // This interceptor is added after the header interceptor, so the requests it sees
            // already carry the auth headers.
            builder.addInterceptor(DomainFailoverInterceptor(rotator))
            domainRotator = rotator
        }
        client = builder.build()
    }
}
