package com.alravo.core.utils

import android.util.Log

/**
 * Log levels with their Android priorities.
 */
enum class LogLevel(private val priority: Int) {
    VERBOSE(Log.VERBOSE),
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    WARN(Log.WARN),
    ERROR(Log.ERROR),
    ASSERT(Log.ASSERT);

    /**
     * Returns the android.util.Log priority, for example 3 for DEBUG.
     */
    fun value(): Int = priority
}
