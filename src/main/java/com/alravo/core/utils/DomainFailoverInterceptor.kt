/*
 * OkHttp interceptor that points each request at the rotator's current domain. On an IOException
 * it advances the rotator and retries until next() returns false.
 */
package com.alravo.core.utils

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

class DomainFailoverInterceptor(
    private val domainManager: DomainRotator
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        while (true) {
            try {
                val domain = synchronized(domainManager) { domainManager.currentDomain() }
                // The regex replaces the scheme and host together, so the domain string must
                // include its own scheme.
                val newUrl = request.url.toString().replace(Regex("^(http|https|ws|wss)://[^/]+"), domain)
                request = request.newBuilder().url(newUrl).build()
                return chain.proceed(request)
            } catch (e: IOException) {
                if (domainManager.next())
                    continue
                else
                    throw IOException("All alternative domains are unreachable", e)
            }
        }
    }
}
