package com.alravo.core.logger

import android.util.Log
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.orhanobut.logger.LogAdapter
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The engine's log front: formats a message (String.format when arguments are given) and hands
 * it to every adapter of [printer] that accepts its level. The adapters are the com.orhanobut
 * ones that [P2PLogger] installs.
 */
object Logger {
    class Printer {
        /**
         * The list is copy-on-write, so adapters can be added while a record is being logged.
         */
        val logAdapters: MutableList<LogAdapter> = CopyOnWriteArrayList()

        fun log(priority: Int, message: String?) {
            // A null message is logged as the text "null".
            val text = message ?: "null"
            for (adapter in logAdapters) {
                if (adapter.isLoggable(priority, null)) {
                    adapter.log(priority, null, text)
                }
            }
        }

        /** Logs a JSON text indented, or as it is when it does not parse. */
        fun json(json: String?) {
            val text = try {
                GsonBuilder().setPrettyPrinting().create().toJson(JsonParser.parseString(json ?: ""))
            } catch (e: Exception) {
                json
            }
            log(Log.DEBUG, text)
        }
    }

    val printer = Printer()

    private fun format(message: String?, args: Array<out Any?>): String? =
        if (args.isEmpty() || message == null) message else try {
            String.format(message, *args)
        } catch (e: Exception) {
            // On a bad pattern, the message and its arguments are logged side by side: "x %d" with
            // "a" gives "x %d a".
            message + " " + args.joinToString(" ")
        }

    fun debug(message: String?, vararg args: Any?) = printer.log(Log.DEBUG, format(message, args))
    fun info(message: String?, vararg args: Any?) = printer.log(Log.INFO, format(message, args))
    fun warn(message: String?, vararg args: Any?) = printer.log(Log.WARN, format(message, args))
    fun error(message: String?, vararg args: Any?) = printer.log(Log.ERROR, format(message, args))
    fun d(message: String?, vararg args: Any?) = debug(message, *args)
    fun e(message: String?, vararg args: Any?) = error(message, *args)

    /** A message with no level of its own, logged as DEBUG. */
    fun log(message: String?) = printer.log(Log.DEBUG, message)

    /**
     * A null object is logged as "null".
     */
    fun logObject(obj: Any?) = printer.log(Log.DEBUG, obj.toString())
}
