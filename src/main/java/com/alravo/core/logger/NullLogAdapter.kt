package com.alravo.core.logger

import com.orhanobut.logger.LogAdapter

/**
 * Accepts no record; installed while logging is disabled.
 */
class NullLogAdapter : LogAdapter {
    override fun isLoggable(priority: Int, tag: String?): Boolean = false

    /**
     * Never reached through Logger.Printer, since isLoggable is always false.
     */
    override fun log(priority: Int, tag: String?, message: String) {}
}
