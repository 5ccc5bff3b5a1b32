/*
 * Turns each log call into a map of level and timestamped text, and sends it through a
 * `WsManager.Connection` as JSON under a "records" list. While the connection is down, records
 * wait in a bounded queue of 1000. The next call made while connected drains that queue in order
 * and sends the backlog plus the new record in one message. Setting `paused` drops calls entirely.
 */
package com.alravo.core.logger

import com.orhanobut.logger.FormatStrategy
import com.alravo.core.utils.JsonFields
import com.alravo.core.utils.WsManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue

/**
 * Sends log records over the websocket, queuing them while it is not connected.
 */
class WsLogFormatStrategy(internal val uploader: WsManager.Connection) : FormatStrategy {
    @Volatile
    var paused = false
    private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.UK)
    private val pendingRecords = ArrayBlockingQueue<Map<String, Any>>(1000)

    override fun log(level: Int, tag: String?, message: String) {
        if (paused) {
            return
        }
        val timestamp: String = timeFormat.format(Date(System.currentTimeMillis())).toString() + ": "
        val text = StringBuilder()
        text.append(timestamp).append(message)
        val msgMap = mutableMapOf<String, Any>().apply {
            put("level", level)
            put("text", text.toString())
        }
        if (uploader.isWsConnected()) {
            val records = mutableListOf<Map<String, Any>>()
            while (!pendingRecords.isEmpty()) {
                records.add(pendingRecords.poll())
            }
            records.add(msgMap)
            mutableMapOf<String, Any>().apply {
                put("records", records)
            }.let {
                uploader.send(JsonFields.toJsonString(it)!!)
            }
            return
        }
        // `offer` returns false instead of blocking when 1000 records are already queued, so
        // further records are dropped.
        pendingRecords.offer(msgMap)
    }
}
