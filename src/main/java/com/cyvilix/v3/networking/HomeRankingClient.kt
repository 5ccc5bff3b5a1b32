package com.cyvilix.v3.networking

import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Source of the home ranking.
 *
 * Reads the home endpoint (`/api/client/home`) and takes the `contentId` of
 * the first entry in its `movies` array. Any transport, signature or parse
 * failure returns null.
 */
internal object HomeRankingClient {
    private const val ENDPOINT_HOME = "home"

    private val gate = SignatureGate()
    /**
     * The 2 s call timeout caps the whole request, so a slow endpoint yields null quickly instead
     * of blocking.
     */
    private val client = OkHttpClient.Builder()
        .dns(AppDns.dynamic)
        .connectTimeout(1500, TimeUnit.MILLISECONDS)
        .readTimeout(1500, TimeUnit.MILLISECONDS)
        .callTimeout(2000, TimeUnit.MILLISECONDS)
        .build()

    /** Id of the first movie in the home ranking, or null when unresolved. */
    suspend fun mostWatchedMovieId(): Int? = withContext(Dispatchers.IO) {
        try {
            val url = "${ServiceDiscoveryManager.baseUrl(ServiceId.HOME_API)}/api/client/home"
            client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                val body = response.body.string()
                // The body is read before the signature check, so the gate sees the exact bytes
                // that are parsed.
                if (!gate.accept(ENDPOINT_HOME, body, response.izSignatureHeaders())) return@withContext null

                val movies = JSONObject(body).optJSONArray("movies") ?: return@withContext null
                if (movies.length() == 0) return@withContext null
                val first = movies.optJSONObject(0) ?: return@withContext null
                // A missing or non-numeric contentId gives an empty or unparsable string, hence
                // null.
                first.optString("contentId").toIntOrNull()
            }
        } catch (_: Throwable) {
            null
        }
    }
}
