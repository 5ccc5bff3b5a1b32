/*
 * Starts an asynchronous GET for one segment over OkHttp and returns the Call so the caller can
 * cancel it. A shared buffer reference and a BufferingProgressListener are created here and passed
 * to SegmentResponseCallback. That callback handles the response on OkHttp's thread and reports
 * through the LoaderCallback.
 */
package com.alravo.core.segment

import com.alravo.core.logger.Logger
import com.alravo.core.logger.P2PLogger
import com.alravo.core.p2p.LoaderCallback
import com.alravo.core.utils.HttpClientHolders
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

internal object HttpSegmentLoader {

    @JvmStatic
    fun loadSegment(
        segment: SegmentBase,
        headers: Map<String, String>?,
        callback: LoaderCallback,
        clientFactory: Call.Factory?,
        streamResponse: Boolean,
        readTimeout: Long?
    ): Call {
        val urlString = segment.urlString
        val sn = segment.sn
        val level = segment.level
        val segId = segment.segId
        var logMsg = "httploader load segment url: $urlString"
        headers?.let { map ->
            if (map.containsKey("Range")) {
                logMsg += " range ${map["Range"]}"
            }
        }
        if (P2PLogger.isDebugEnabled()) {
            Logger.d(logMsg)
        }
        val startTime = System.currentTimeMillis()
        val bufferRef= Ref.ObjectRef<SegmentBuilder?>()
        val progressListener=BufferingProgressListener(bufferRef,callback,startTime,segment)
        // A supplied factory is cast to OkHttpClient; without one, the shared client is used.
        // newBuilder keeps that client's settings and lets this call set its own read timeout in
        // milliseconds.
        val clientBuilder=((clientFactory as OkHttpClient?)?:HttpClientHolders.getHttpClient())
            .newBuilder()
        readTimeout?.let {
            clientBuilder.readTimeout(it, TimeUnit.MILLISECONDS)
        }
        val client=clientBuilder.build()
        // The request drops User-Agent and sends no-store cache control. Caller headers such as
        // Range are added afterwards, so they are all sent.
        var httpUrlBuilder = Request.Builder().url(urlString).removeHeader("User-Agent")
            .cacheControl(CacheControl.Builder().noStore().build()).method("GET", null)
        headers?.forEach { (key, value) ->
            httpUrlBuilder = httpUrlBuilder.addHeader(key, value)
        }

        val call = client.newCall(httpUrlBuilder.build()).also {
            it.enqueue(SegmentResponseCallback(callback,segment,streamResponse,bufferRef,sn,level,segId,progressListener,startTime))
        }
        return call
    }
}
