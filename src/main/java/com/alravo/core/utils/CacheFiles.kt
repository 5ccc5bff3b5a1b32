package com.alravo.core.utils

import java.io.Closeable

object CacheFiles {
    /**
     * Null is allowed. An Exception from close is swallowed, but an Error still propagates.
     */
    @JvmStatic
    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: Exception) {
            // ignored
        }
    }

    /** Hidden strings stay hidden: nothing is decoded, the text is returned as given. */
    @JvmStatic
    fun decode(encoded: String): String = encoded
}
