/*
 * Consumer of streamed data: chunks with a finished flag, initial buffers and aborts; it also
 * supplies its peer id.
 */
package com.alravo.core.p2p

import java.nio.ByteBuffer

interface StreamListener {
    fun getPeerId(): String
    fun onAbort(reason: String, segId: String?)
    fun onData(data: ByteBuffer, finished: Boolean)
    fun onInitialBufferArray(bufArr: List<ByteBuffer>)
}
