/*
 * Receives chunks of a streamed body, with a flag on the last one, plus failure reasons.
 */
package com.alravo.core.segment

import java.nio.ByteBuffer

interface ProgressListener {
    fun update(buffer: ByteBuffer, done: Boolean, contentType: String)
    fun onError(reason: String)
}
