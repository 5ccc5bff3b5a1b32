/*
 * Callbacks for a load: header sizes, response bytes with elapsed milliseconds, or failure by
 * segment id.
 */
package com.alravo.core.p2p

interface LoaderCallback {
    fun onHeader(contentType: String, contentLength: Long, fileSize: Long)
    fun onResponse(data: ByteArray, contentType: String, elapsedMs: Long)
    fun onFailure(segId: String, code: Int, reuse: Boolean)
}
