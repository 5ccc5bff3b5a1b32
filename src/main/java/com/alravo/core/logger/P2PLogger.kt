/*
 * Manages the adapters on the shared `Logger.printer`. Each `configure` call first removes every
 * adapter. When enabled, it adds a console adapter filtered by `LevelFilterStrategy`, the optional
 * websocket uploader and, if requested, a CSV disk adapter. When disabled, it adds only a
 * `NullLogAdapter`. The level and enabled flag are kept for `isDebugEnabled`, and both mutating
 * methods synchronize on this object so reconfigurations do not interleave.
 */
package com.alravo.core.logger

import android.os.Environment
import android.util.Log
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.CsvFormatStrategy
import com.orhanobut.logger.DiskLogAdapter
import com.orhanobut.logger.PrettyFormatStrategy

object P2PLogger {
    private var logLevel = 0
    var enabled = false
        private set

    @Synchronized
    fun configure(enable: Boolean, saveToDisk: Boolean, level: Int, uploader: WsLogFormatStrategy?) {
        // Clearing first makes repeated calls replace the adapters rather than stack duplicates.
        clearAdapters()
        logLevel = level
        enabled = enable
        if (enable) {
            val formatStrategy = PrettyFormatStrategy.newBuilder()
                .showThreadInfo(true)
                .methodCount(5)
                .methodOffset(5)
                .logStrategy(LevelFilterStrategy(level))
                .tag("P2P")
                .build()
            val adapter = AndroidLogAdapter(formatStrategy)
            Logger.printer.logAdapters.add(adapter)
            uploader?.let {
                Logger.printer.logAdapters.add(AndroidLogAdapter(it))
            }
            if (saveToDisk) {
                Logger.info("Save logs to disk to ${Environment.getExternalStorageDirectory().absolutePath}")
                Logger.printer.logAdapters.add(DiskLogAdapter(CsvFormatStrategy.newBuilder()
                    .tag("P2P")
                    .build()))
            }
        } else {
            Logger.printer.logAdapters.add(NullLogAdapter())
        }
    }

    fun isDebugEnabled(): Boolean {
        // With level Log.DEBUG (3) this returns true; with Log.INFO (4) it returns false, which
        // lets callers skip building debug strings.
        return enabled && logLevel <= Log.DEBUG
    }

    @Synchronized
    fun clearAdapters() {
        Logger.printer.logAdapters.clear()
    }
}
