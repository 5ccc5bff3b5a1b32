package com.cyvilix.v3.networking

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/** The playlist server answered with a non-2xx [code]. */
class M3UServerException(val code: Int) : Exception("HTTP $code")

/**
 * Downloads M3U playlists over HTTP(S), resolving hosts through [AppDns]. A non-2xx answer throws
 * [M3UServerException]; a transport failure throws the IOException OkHttp gives.
 */
object M3UFetcher {
    /** Playlists can be large, so reading gets more time than connecting. */
    private val client = OkHttpClient.Builder()
        .dns(AppDns.dynamic)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * The blocking call runs on the IO dispatcher. use() closes the response even when the status
     * check throws.
     */
    suspend fun fetch(url: HttpUrl): String = withContext(Dispatchers.IO) {
        client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
            if (!response.isSuccessful) throw M3UServerException(response.code)
            // Buffers the whole playlist in memory. The 60-second read timeout applies to each
            // socket read, not to the whole download.
            response.body.string()
        }
    }
}
