/*
 * Runs a one-shot download test against a playlist's server and publishes the outcome through
 * Compose state. runSpeedTest sets the busy flag, then measure performs the blocking request on
 * the IO dispatcher. It uses a shared, lazily built OkHttp client that resolves through AppDns.
 * The flag is cleared in a finally block, so an error or a cancellation does not leave it set.
 */
package com.cyvilix.v3.ui.profile

import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.runtime.MutableState
import com.cyvilix.v3.model.Playlist
import com.cyvilix.v3.model.PlaylistKind
import com.cyvilix.v3.networking.AppDns
import com.cyvilix.v3.networking.XtreamApiClient
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Measures a download from the playlist's own server: the Xtream live stream list, or the M3U
 * file. Latency is the time to the response headers; a failed test records no latency. Taps while
 * a test runs are ignored.
 */
internal fun runSpeedTest(
    scope: CoroutineScope,
    speedTesting: MutableState<Boolean>,
    speedTestResult: MutableState<ConnectionResult?>,
    context: Context,
    playlist: Playlist,
) {
    // The check and the set both happen before the launch, so any call after this one returns is
    // ignored until the coroutine finishes.
    if (speedTesting.value) return
    speedTesting.value = true
    scope.launch {
        try {
            speedTestResult.value = withContext(Dispatchers.IO) { measure(context, playlist) }
        } finally {
            speedTesting.value = false
        }
    }
}

private fun measure(context: Context, playlist: Playlist): ConnectionResult {
    @Suppress("DEPRECATION")
    val network = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
        ?.activeNetworkInfo?.typeName ?: "?"
    val testedAt = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
    val started = System.nanoTime()
    return runCatching {
        val url = when (playlist.kind) {
            PlaylistKind.XTREAM -> XtreamApiClient(playlist).apiUrl("get_live_streams", emptyArray()).toString()
            PlaylistKind.M3U -> playlist.serverUrl
        }
        speedTestClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            val latencyMs = (System.nanoTime() - started) / 1_000_000
            check(response.isSuccessful) { "HTTP ${response.code}" }
            val bytes = response.body.bytes().size
            // Time runs from before the URL was built, so it includes the latency; the 1 ms floor
            // avoids dividing by zero. For example, 2,500,000 bytes in 2 s gives 20,000,000 bits /
            // 1e6 / 2 = 10.0 Mbit/s.
            val seconds = ((System.nanoTime() - started) / 1e9).coerceAtLeast(1e-3)
            ConnectionResult(true, latencyMs, bytes * 8 / 1e6 / seconds, seconds, network, testedAt)
        }
    }.getOrElse {
        // Any failure, including a non-2xx code rejected by check, gives speed 0 and the time
        // elapsed until the failure.
        ConnectionResult(false, null, 0.0, (System.nanoTime() - started) / 1e9, network, testedAt)
    }
}

private val speedTestClient by lazy {
    OkHttpClient.Builder()
        .dns(AppDns.dynamic)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
}
