/*
 * Passes bytes from the wrapped stream through to the caller unchanged while copying them into a
 * 64,000-byte buffer, and hands each full buffer to the listener as a chunk tagged with the
 * content type. End of input, or close before it, delivers the pending bytes with the last flag
 * set, or an empty last chunk when nothing is pending; the eof and failed flags keep that final
 * delivery to one call. The first read failure is reported once through onError and rethrown as an
 * IOException, and no chunk is sent after it.
 */
package com.alravo.core.segment

import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer

class ChunkingInputStream(
    val source: InputStream,
    val contentType: String,
    val listener: BufferingProgressListener
) : InputStream() {

    /**
     * Every chunk the listener receives has exactly this many bytes except the final one.
     */
    val capacity = 64_000
    val buffer = ByteArray(capacity)
    var bufferLength = 0
    var eof = false
    var closed = false
    var failed = false

    override fun read(): Int {
        return try {
            val value = source.read()
            if (value != -1) {
                // There is always room here, because any fill that reaches capacity flushes at
                // once, so bufferLength stays below capacity between calls.
                buffer[bufferLength++] = value.toByte()
                if (bufferLength >= capacity) {
                    flushBuffer(false)
                }
            } else if (!eof && !failed) {
                // Setting eof before flushing stops a later -1 or close() from sending a second
                // final chunk.
                eof = true
                flushBuffer(true)
            }
            value
        } catch (e: IOException) {
            handleError(e)
            throw e
        } catch (e: Exception) {
            handleError(e)
            // Other exceptions are wrapped so that callers only ever see IOException.
            throw IOException("Unexpected error", e)
        }
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        return try {
            val n = source.read(b, off, len)
            // A zero return passes through without touching the buffer or the eof state.
            if (n > 0) {
                writeToBuffer(b, off, n)
                n
            } else if (n == -1 && !eof && !failed) {
                eof = true
                flushBuffer(true)
                n
            } else {
                n
            }
        } catch (e: IOException) {
            handleError(e)
            throw e
        } catch (e: Exception) {
            handleError(e)
            throw IOException("Unexpected error", e)
        }
    }

    override fun available(): Int {
        return source.available()
    }

    override fun close() {
        if (!closed) {
            closed = true
            // Closing before end of input still sends the pending bytes as the final chunk; after
            // eof or a failure nothing more is sent.
            if (!eof && !failed) {
                flushBuffer(true)
            }
            try {
                source.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    override fun skip(n: Long): Long {
        // 通过 read 读取并丢弃，被跳过的数据仍会传给 listener
        val buffer = ByteArray(8192)
        var totalSkipped = 0L
        var remaining = n
        while (remaining > 0) {
            // For skip(20000) this reads 8192, 8192 and then 3616 bytes, each through read so that
            // they still reach the buffer.
            val bytesRead = read(buffer, 0, minOf(remaining, buffer.size.toLong()).toInt())
            if (bytesRead == -1) break
            totalSkipped += bytesRead
            remaining -= bytesRead
        }
        return totalSkipped
    }

    override fun mark(readlimit: Int) {
        // 不支持标记操作
    }

    override fun reset() {
        // 不支持重置操作
        throw IOException("mark/reset not supported")
    }

    override fun markSupported(): Boolean = false

    fun writeToBuffer(bs: ByteArray, offset: Int, length: Int) {
        var remaining = length
        var currentOffset = offset
        // With bufferLength 60,000 and length 10,000, this copies 4,000 bytes, flushes, and then
        // copies the other 6,000 into the emptied buffer.
        while (remaining > 0) {
            val spaceAvailable = capacity - bufferLength
            val spaceNeeded = minOf(remaining, spaceAvailable)
            System.arraycopy(bs, currentOffset, buffer, bufferLength, spaceNeeded)
            bufferLength += spaceNeeded
            currentOffset += spaceNeeded
            remaining -= spaceNeeded
            if (bufferLength >= capacity) {
                flushBuffer(false)
            }
        }
    }

    fun flushBuffer(isLast: Boolean) {
        if (bufferLength > 0 && !failed) {
            try {
                // The buffer is reused after the reset below, so the listener gets its own copy.
                val chunk = buffer.copyOf(bufferLength)
                listener.update(ByteBuffer.wrap(chunk), isLast, contentType)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            bufferLength = 0
        } else if (bufferLength == 0 && isLast && !failed) {
            try {
                listener.update(ByteBuffer.allocate(0), true, contentType)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun handleError(e: Exception) {
        // Only the first error is reported, and failed also suppresses every later flush.
        if (!failed) {
            failed = true
            try {
                val errorMessage = e.message ?: e.javaClass.simpleName
                listener.onError(errorMessage)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }
}
